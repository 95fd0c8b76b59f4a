/*
 * Holds each instrument's open-string targets, lowest pitch first, which nearestString searches
 * for the closest match.
 */
package dev.galletia.domain

enum class InstrumentMode(
    val strings: List<TuningString>,
) {
    /**
     * Runs from E2 (MIDI 40, about 82.4 Hz) up to E4 (about 329.6 Hz).
     */
    GUITAR(
        listOf(
            TuningString(6, "E", 2, 40),
            TuningString(5, "A", 2, 45),
            TuningString(4, "D", 3, 50),
            TuningString(3, "G", 3, 55),
            TuningString(2, "B", 3, 59),
            TuningString(1, "E", 4, 64),
        ),
    ),
    /**
     * E1 sits at about 41.2 Hz, just above the 35 Hz floor.
     */
    BASS(
        listOf(
            TuningString(4, "E", 1, 28),
            TuningString(3, "A", 1, 33),
            TuningString(2, "D", 2, 38),
            TuningString(1, "G", 2, 43),
        ),
    ),
}
