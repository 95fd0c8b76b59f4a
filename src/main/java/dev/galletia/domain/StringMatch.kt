/*
 * Pairs a target string with a frequency's signed cents offset from it, where positive means
 * sharp.
 */
package dev.galletia.domain

data class StringMatch(
    val string: TuningString,
    val cents: Double,
)
