/*
 * Checks that centsBetween gives 1200 cents per octave, negative when the first frequency is
 * lower. Also checks that nearestString matches only inside the instrument's range, returning null
 * outside it and for NaN.
 */
package dev.galletia.domain

import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TuningTest {
    @Test
    fun centsAreSignedHundredthsOfASemitone() {
        assertEquals(1200.0, centsBetween(220.0, 110.0), 1e-9)
        assertEquals(-100.0, centsBetween(110.0 / 2.0.pow(1 / 12.0), 110.0), 1e-9)
    }

    @Test
    fun nearestStringWithinTheRangeOnly() {
        val match = nearestString(112.0, InstrumentMode.GUITAR)!!
        assertEquals("A", match.string.note)
        // 1200 × log2(112 / 110) ≈ 31.2 cents sharp of A2.
        assertEquals(31.2, match.cents, 0.1)
        assertEquals(33, nearestString(55.0, InstrumentMode.BASS)?.string?.midiNote)
        for (outside in listOf(34.9, 400.1, Double.NaN)) assertNull(nearestString(outside, InstrumentMode.GUITAR))
    }
}
