package dev.galletia.dsp

import dev.galletia.domain.InstrumentMode
import dev.galletia.domain.StringMatch
import dev.galletia.domain.TuningPrecision
import dev.galletia.domain.centsBetween
import dev.galletia.domain.nearestString
import kotlin.math.abs

/**
 * Turns jittery per-window [PitchResult]s into stable readings: matches to
 * the nearest string, takes the median of the last few frames to kill
 * glitches, requires two consecutive windows (plus a switch margin in
 * precise mode) before changing string, and says "Uncertain" rather than
 * showing a wrong note.
 */
class PitchTracker(private val precision: TuningPrecision = TuningPrecision.PRECISE) {

    /**
     * Holds raw frequencies for the current string only, capped at medianSize.
     */
    private val recent = ArrayDeque<Double>()
    private var current: StringMatch? = null
    /**
     * The candidate string number and how many consecutive windows have agreed on it.
     */
    private var pendingNumber: Int? = null
    private var pendingCount = 0
    private var validCount = 0
    private var lastValidMs: Long? = null

    fun reset() {
        current = null
        pendingNumber = null
        pendingCount = 0
        recent.clear()
        validCount = 0
        lastValidMs = null
    }

    fun update(result: PitchResult, mode: InstrumentMode, nowMs: Long): TrackedPitch {
        val pitch = result as? PitchResult.Pitch
        // A frame below 0.92 confidence is handled like a dropout, the same as silence.
        if (pitch == null || pitch.confidence < 0.92) {
            pendingNumber = null
            pendingCount = 0
            validCount = 0
            val last = lastValidMs
            // Keep the current string through short dropouts; forget it
            // after 250 ms without a valid reading.
            if (last == null || nowMs - last >= 250) reset()
            // Silence reports Listening even while the current string is still kept through a
            // dropout.
            return when (result) {
                is PitchResult.Silence -> TrackedPitch.Listening
                else -> TrackedPitch.Uncertain
            }
        }

        val match = nearestString(pitch.frequencyHz, mode)
        if (match == null || abs(match.cents) > precision.maxMatchCents) {
            pendingNumber = null
            pendingCount = 0
            validCount = 0
            val last = lastValidMs
            if (last == null || nowMs - last >= 250) reset()
            return TrackedPitch.Uncertain
        }
        // Every accepted match refreshes the dropout timer, including windows that later return
        // Uncertain while a switch is pending.
        lastValidMs = nowMs

        // String change requires two consecutive confirming windows.
        val stickyCurrent = current
        if (stickyCurrent?.string == match.string) {
            pendingNumber = null
            pendingCount = 0
        } else {
            val centsToCurrent = stickyCurrent?.let {
                abs(centsBetween(pitch.frequencyHz, it.string.frequencyHz))
            }
            // With a switch margin, the new string must be closer than the
            // current one by at least that margin.
            val clearlyClosest = stickyCurrent == null ||
                precision.switchMarginCents <= 0.0 ||
                centsToCurrent == null ||
                abs(match.cents) + precision.switchMarginCents < centsToCurrent
            // A window that fails the margin returns early and leaves the pending count unchanged.
            // For example, in PRECISE mode a new string 10 cents off against a current one 40
            // cents off passes, because 10 + 20 < 40.
            if (!clearlyClosest) return TrackedPitch.Uncertain
            // A different candidate restarts the count at one.
            if (pendingNumber == match.string.number) pendingCount++
            else {
                pendingNumber = match.string.number
                pendingCount = 1
            }
            if (pendingCount >= 2) {
                current = match
                pendingNumber = null
                pendingCount = 0
                // Frequencies from the old string must not leak into the new string's median.
                recent.clear()
                validCount = 0
            } else {
                return TrackedPitch.Uncertain
            }
        }

        if (recent.size == precision.medianSize) recent.removeFirst()
        recent.addLast(pitch.frequencyHz)
        validCount++

        val medianHz = recent.sorted()[recent.size / 2]
        val smoothedMatch = StringMatch(
            match.string,
            centsBetween(medianHz, match.string.frequencyHz),
        )
        current = smoothedMatch
        // validCount restarts on every dropout and switch, so stable needs three consecutive
        // frames. The raw check also stops a smoothed value from hiding an off frame.
        val stable = validCount >= 3 &&
            abs(smoothedMatch.cents) <= precision.tunedCents &&
            abs(match.cents) <= precision.tunedCents
        return TrackedPitch.Tracking(medianHz, smoothedMatch, stable)
    }
}
