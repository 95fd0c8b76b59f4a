/*
 * Runs YinPitchDetector on synthetic tones made of a fundamental plus a strong second harmonic. It
 * checks that the detector reports the fundamental within 0.05 Hz with confidence above 0.92 at
 * both 48 kHz and 44.1 kHz. A quiet window must be Silence, and a loud tone well above the strings
 * must be Uncertain.
 */
package dev.galletia.dsp

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class YinPitchDetectorTest {
    /**
     * 8192 samples, about 171 ms at 48 kHz.
     */
    private fun tone(hz: Double, amplitude: Double, sampleRate: Int = 48_000) = ShortArray(8192) {
        val t = 2 * PI * hz * it / sampleRate
        // A strong second harmonic, as a plucked string has, must not be taken for the pitch.
        (amplitude * (sin(t) + 0.8 * sin(2 * t))).toInt().toShort()
    }

    @Test
    fun findsTheFundamentalOfAHarmonicTone() {
        for (rate in listOf(48_000, 44_100)) {
            val result = YinPitchDetector(rate).detect(tone(82.41, 8_000.0, rate)) as PitchResult.Pitch
            assertEquals(82.41, result.frequencyHz, 0.05)
            assertTrue(result.confidence > 0.92)
        }
    }

    @Test
    fun quietWindowIsSilenceAndAClearToneOutsideTheStringsIsUncertain() {
        val detector = YinPitchDetector(48_000)
        // An amplitude of 40 on the 16-bit scale is reported as silence. A loud 600 Hz tone is
        // detected but reported as Uncertain.
        assertEquals(PitchResult.Silence, detector.detect(tone(110.0, 40.0)))
        assertEquals(PitchResult.Uncertain, detector.detect(tone(600.0, 8_000.0)))
    }
}
