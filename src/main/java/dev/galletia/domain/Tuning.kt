package dev.galletia.domain

import kotlin.math.abs
import kotlin.math.log2

/** Distance between [measuredHz] and [targetHz], in cents (1/100 of a semitone). */
fun centsBetween(measuredHz: Double, targetHz: Double): Double {
    require(measuredHz > 0 && measuredHz.isFinite())
    require(targetHz > 0 && targetHz.isFinite())
    // For example, 220 Hz against 110 Hz gives 1200 cents, and a ratio of 2^(1/12) gives 100
    // cents.
    return 1200.0 * (log2(measuredHz) - log2(targetHz))
}

/**
 * Nearest string of [mode] to a detected frequency, or null when the
 * frequency is outside 35..400 Hz.
 */
fun nearestString(frequencyHz: Double, mode: InstrumentMode): StringMatch? {
    // This returns null before centsBetween's require could reject NaN or infinite input.
    if (!frequencyHz.isFinite() || frequencyHz !in 35.0..400.0) return null
    // When two strings are equally close, the first one listed (the lower string) wins.
    return mode.strings
        .map { StringMatch(it, centsBetween(frequencyHz, it.frequencyHz)) }
        .minByOrNull { abs(it.cents) }
}
