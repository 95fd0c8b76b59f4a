package dev.galletia.dsp

import dev.galletia.domain.StringMatch

/** Stabilized output of [PitchTracker], what the UI consumes. */
sealed interface TrackedPitch {
    /** Sound is present but no reliable string match this frame. */
    data object Uncertain : TrackedPitch

    /** No sound at all: idle, waiting for the user to play. */
    data object Listening : TrackedPitch

    /**
     * frequencyHz is always one of the recent raw readings, never an average. This is emitted only
     * for a confirmed string.
     */
    data class Tracking(
        /** Median of the recent window for this string. */
        val frequencyHz: Double,
        /** Cents computed against [frequencyHz], not the raw frame. */
        val match: StringMatch,
        /** True when both smoothed and raw cents are within the tuned threshold after at least three valid frames. */
        val stable: Boolean,
    ) : TrackedPitch
}
