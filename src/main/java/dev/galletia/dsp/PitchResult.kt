package dev.galletia.dsp

/** What a single analyzed window tells us. */
sealed interface PitchResult {
    /**
     * A fundamental was detected.
     * @property confidence 0..1, higher means a clearer pitch.
     */
    data class Pitch(val frequencyHz: Double, val confidence: Double) : PitchResult

    /** Window too quiet: nobody is playing. */
    data object Silence : PitchResult

    /** Something is sounding but no usable pitch was found. */
    data object Uncertain : PitchResult
}
