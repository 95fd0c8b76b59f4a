package dev.galletia.domain

import kotlin.math.pow

/** One open string to tune to. Numbering is high to low (1 = highest). */
data class TuningString(
    val number: Int,
    val note: String,
    val octave: Int,
    val midiNote: Int,
) {
    /** Equal-temperament frequency: A4 (MIDI 69) = 440 Hz. */
    val frequencyHz: Double
        get() = 440.0 * 2.0.pow((midiNote - 69) / 12.0)
}
