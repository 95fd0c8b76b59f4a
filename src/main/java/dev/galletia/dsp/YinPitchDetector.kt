package dev.galletia.dsp

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Monophonic pitch detection by the YIN algorithm: cumulative-mean-normalized
 * difference, first dip under a threshold, parabolic interpolation for
 * sub-sample lag precision.
 *
 * The input is box-filtered and decimated 1:4 before YIN runs, searching lags
 * from 1 kHz down to 25 Hz in the reduced signal. The buffers are reused
 * across frames: no allocation per call.
 *
 * Not thread-safe: one caller at a time.
 */
class YinPitchDetector(private val sampleRate: Int, private val windowSize: Int = 8192) {

    /**
     * Averaging four samples low-passes the signal before one in four is kept. This shrinks both
     * the window and the lag range, cutting difference work roughly sixteenfold.
     */
    private val decimation = 4
    private val reducedSize = windowSize / decimation
    private val effectiveRate = sampleRate.toDouble() / decimation
    /**
     * Example at 48 kHz: the effective rate is 12000, so minLag is 12 and maxLag is 480.
     */
    private val minLag = floor(effectiveRate / 1000.0).toInt().coerceAtLeast(2) // 1 kHz
    private val maxLag = ceil(effectiveRate / 25.0).toInt().coerceAtMost(reducedSize / 2 - 1) // 25 Hz
    private val samples = DoubleArray(reducedSize)
    private val difference = DoubleArray(reducedSize / 2 + 1)

    init {
        require(sampleRate >= 16_000 && windowSize % decimation == 0 && maxLag > minLag)
    }

    fun detect(pcm: ShortArray): PitchResult {
        require(pcm.size == windowSize)
        // Box-filtered decimation + DC removal.
        var mean = 0.0
        for (i in samples.indices) {
            var sum = 0.0
            for (j in 0 until decimation) sum += pcm[i * decimation + j]
            // Divides the sum of four samples by 4 × 32768, which scales 16-bit PCM into roughly
            // -1..1.
            val v = sum / (decimation * 32768.0)
            samples[i] = v
            mean += v
        }
        mean /= samples.size
        var energy = 0.0
        for (i in samples.indices) {
            val v = samples[i] - mean
            samples[i] = v
            energy += v * v
        }
        // This runs after DC removal, so a constant offset alone reads as silence.
        if (sqrt(energy / samples.size) < 0.003) return PitchResult.Silence // below -50 dBFS
        // Cumulative-mean-normalized difference.
        difference[0] = 1.0
        var runningSum = 0.0
        // Every lag sums the same number of terms, and j + tau stays inside samples.
        val correlationSize = samples.size - maxLag - 1
        for (tau in 1..maxLag) {
            var sum = 0.0
            for (j in 0 until correlationSize) {
                val delta = samples[j] - samples[j + tau]
                sum += delta * delta
            }
            runningSum += sum
            // If nothing has been summed yet, the value is 1 (no periodicity) rather than a
            // division by zero.
            difference[tau] = if (runningSum > 0.0) sum * tau / runningSum else 1.0
        }
        // First (smallest lag) dip under the threshold = fundamental period,
        // ignoring harmonics present at multiples of it.
        val threshold = 0.08
        var tau = minLag
        while (tau < maxLag) {
            if (difference[tau] < threshold) {
                // Walks down to the bottom of the dip so the interpolation is centred on the local
                // minimum.
                while (tau + 1 <= maxLag && difference[tau + 1] < difference[tau]) tau++
                val s0 = difference[tau - 1]
                val s1 = difference[tau]
                val s2 = difference[tau + 1]
                val denominator = 2.0 * (2.0 * s1 - s2 - s0)
                val delta = if (denominator != 0.0) (s2 - s0) / denominator else 0.0
                // The parabola offset is clamped to one lag, so a nearly flat curve cannot move
                // the estimate far.
                val frequency = effectiveRate / (tau + delta.coerceIn(-1.0, 1.0))
                // For example, a dip of 0.05 gives confidence 0.95.
                val confidence = (1.0 - s1).coerceIn(0.0, 1.0)
                // A detected period outside 35..400 Hz reports Uncertain, not Silence.
                return if (frequency in 35.0..400.0) PitchResult.Pitch(frequency, confidence)
                else PitchResult.Uncertain
            }
            tau++
        }
        return PitchResult.Uncertain
    }
}
