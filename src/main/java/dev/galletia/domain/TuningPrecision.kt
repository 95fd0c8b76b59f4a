package dev.galletia.domain

/** How strict the tuner is: standard targets ±20 cents, precise ±3 cents. */
enum class TuningPrecision(
    /** Maximum deviation to still accept a match while tracking. */
    val maxMatchCents: Double,
    /** Threshold under which a string counts as in tune. */
    val tunedCents: Double,
    val centsPerStep: Int,
    val scaleCents: Int,
    internal val medianSize: Int,
    internal val switchMarginCents: Double,
) {
    /**
     * A switchMarginCents of 0 disables the switch margin, so a string change needs only two
     * agreeing windows.
     */
    STANDARD(
        maxMatchCents = 400.0,
        tunedCents = 20.0,
        centsPerStep = 10,
        scaleCents = 400,
        medianSize = 5,
        switchMarginCents = 0.0,
    ),
    /**
     * This mode narrows matching to 150 cents and takes the median over three frames instead of
     * five.
     */
    PRECISE(
        maxMatchCents = 150.0,
        tunedCents = 3.0,
        centsPerStep = 1,
        scaleCents = 50,
        medianSize = 3,
        switchMarginCents = 20.0,
    ),
}
