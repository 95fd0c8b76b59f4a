/*
 * Feeds PitchTracker scripted detector results in guitar mode, with timestamps in milliseconds,
 * and checks its rules. A string change needs two agreeing windows, and PRECISE matches only
 * within 150 cents. A gap of 250 ms or more without a valid window forgets the string, and stable
 * needs three valid frames within tunedCents.
 */
package dev.galletia.dsp

import dev.galletia.domain.InstrumentMode
import dev.galletia.domain.TuningPrecision
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PitchTrackerTest {
    private val a2 = PitchResult.Pitch(110.0, 0.99)
    private val e2 = PitchResult.Pitch(82.41, 0.99)

    /**
     * Shifts hz by a number of cents, for example 110 Hz and 200 cents give 110 × 2^(1/6) ≈ 123.5
     * Hz.
     */
    private fun cents(hz: Double, cents: Double) = PitchResult.Pitch(hz * 2.0.pow(cents / 1200), 0.99)

    private fun PitchTracker.feed(result: PitchResult, nowMs: Long = 0) = update(result, InstrumentMode.GUITAR, nowMs)

    private fun TrackedPitch.stringNumber() = (this as? TrackedPitch.Tracking)?.match?.string?.number

    @Test
    fun aStringChangeNeedsTwoAgreeingWindows() {
        val tracker = PitchTracker(TuningPrecision.STANDARD)
        // The first window alone is Uncertain, and the second agreeing window tracks string 5.
        assertEquals(TrackedPitch.Uncertain, tracker.feed(a2))
        assertEquals(5, tracker.feed(a2).stringNumber())
        // A single E2 window after A2 does not switch strings, and the next A2 keeps string 5.
        assertEquals(TrackedPitch.Uncertain, tracker.feed(e2))
        assertEquals(5, tracker.feed(a2).stringNumber())
        tracker.feed(e2)
        assertEquals(6, tracker.feed(e2).stringNumber())
    }

    @Test
    fun preciseMatchesOnlyWithin150Cents() {
        // 200 cents above A2 still maps to string 5 under STANDARD, but PRECISE rejects it.
        val offPitch = cents(110.0, 200.0)
        val standard = PitchTracker(TuningPrecision.STANDARD)
        standard.feed(offPitch)
        assertEquals(5, standard.feed(offPitch).stringNumber())
        val precise = PitchTracker(TuningPrecision.PRECISE)
        precise.feed(offPitch)
        assertEquals(TrackedPitch.Uncertain, precise.feed(offPitch))
    }

    @Test
    fun aDropoutOf250msOrMoreForgetsTheString() {
        val tracker = PitchTracker(TuningPrecision.STANDARD)
        tracker.feed(a2, 0)
        tracker.feed(a2, 10)
        assertEquals(TrackedPitch.Listening, tracker.feed(PitchResult.Silence, 200))
        // The last valid window was at 10 ms, only 200 ms earlier, so string 5 is still remembered
        // and tracks at once.
        assertEquals(5, tracker.feed(a2, 210).stringNumber())
        // A window under 0.92 confidence is a dropout too.
        assertEquals(TrackedPitch.Uncertain, tracker.feed(PitchResult.Pitch(110.0, 0.9), 300))
        assertEquals(TrackedPitch.Listening, tracker.feed(PitchResult.Silence, 460))
        // The last valid window was at 210 ms, so 470 ms is 260 ms later. The string is forgotten
        // and must again be confirmed by two windows.
        assertEquals(TrackedPitch.Uncertain, tracker.feed(a2, 470))
    }

    @Test
    fun stableOnlyAfterThreeValidFramesWithinTunedCents() {
        val tracker = PitchTracker(TuningPrecision.STANDARD)
        tracker.feed(a2)
        // After the first window, the next three report stable as false, false, then true.
        assertEquals(listOf(false, false, true), List(3) { (tracker.feed(a2) as TrackedPitch.Tracking).stable })
        // The median hides one sharp frame from the reading, but not from the stable check.
        val sharp = tracker.feed(cents(110.0, 30.0)) as TrackedPitch.Tracking
        assertEquals(0.0, sharp.match.cents, 1e-9)
        assertFalse(sharp.stable)
    }
}
