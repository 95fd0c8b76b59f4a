/*
 * Streams mono 16-bit microphone audio into a YIN pitch detector and a pitch tracker, and reports
 * each tracked result through a callback until the calling coroutine is cancelled. The public
 * entry point chooses the audio source and sample rate. The private capture routine owns one
 * AudioRecord for its whole lifetime. Samples are read in hops into a sliding analysis window, and
 * each full window is detected and then tracked with an elapsed-realtime timestamp. Recorder and
 * effect resources are released on every exit.
 */
package dev.galletia.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.SystemClock
import dev.galletia.domain.InstrumentMode
import dev.galletia.domain.TuningPrecision
import dev.galletia.dsp.PitchTracker
import dev.galletia.dsp.TrackedPitch
import dev.galletia.dsp.YinPitchDetector
import kotlin.math.min
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

class AudioCapture(private val context: Context) {
    suspend fun run(
        mode: InstrumentMode,
        precision: TuningPrecision,
        onUpdate: (TrackedPitch) -> Unit,
    ) {
        val manager = context.getSystemService(AudioManager::class.java)
        // The property is a string, so any value other than exactly "true", including null, leaves
        // MIC as the only source.
        val unprocessedAvailable = manager.getProperty(
            AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED
        ) == "true"
        val preferredSources = if (unprocessedAvailable) {
            listOf(
                MediaRecorder.AudioSource.UNPROCESSED,
                MediaRecorder.AudioSource.MIC,
            )
        } else {
            listOf(MediaRecorder.AudioSource.MIC)
        }
        var lastError: Exception? = null

        // Try each source/rate combination until one works; permission errors are not retried.
        for (source in preferredSources) {
            // With UNPROCESSED supported, the attempts run UNPROCESSED at 48000, UNPROCESSED at
            // 44100, MIC at 48000, then MIC at 44100. A normal return from capture, which happens
            // on cancellation, ends the search. Only the last failure is rethrown.
            for (rate in listOf(48_000, 44_100)) {
                if (!currentCoroutineContext().isActive) return
                try {
                    capture(source, rate, mode, precision, onUpdate)
                    return
                } catch (error: SecurityException) {
                    throw error
                } catch (error: Exception) {
                    lastError = error
                }
            }
        }
        throw lastError ?: IllegalStateException("Audio input unavailable")
    }

    private suspend fun capture(
        audioSource: Int,
        preferredRate: Int,
        mode: InstrumentMode,
        precision: TuningPrecision,
        onUpdate: (TrackedPitch) -> Unit,
    ) {
        val minimumBuffer = AudioRecord.getMinBufferSize(
            preferredRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code for unsupported parameters, and the
        // exception lets run try the next rate.
        if (minimumBuffer <= 0) throw IllegalStateException("Unsupported sample rate")
        // The buffer has a floor of 16384 bytes, which is 8192 16-bit samples and so one full
        // analysis frame.
        val record = AudioRecord(
            audioSource,
            preferredRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimumBuffer, 16384),
        )
        var agc: AutomaticGainControl? = null
        var noiseSuppressor: NoiseSuppressor? = null
        var echoCanceler: AcousticEchoCanceler? = null

        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("Cannot initialize microphone")
            }
            // Disable platform audio effects so the raw signal reaches the pitch detector.
            runCatching {
                // Each effect gets its own runCatching, so a failure to create one effect still
                // lets the others be disabled and capture continue.
                if (AutomaticGainControl.isAvailable()) {
                    agc = AutomaticGainControl.create(record.audioSessionId)?.apply {
                        enabled = false
                    }
                }
            }
            runCatching {
                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(record.audioSessionId)?.apply {
                        enabled = false
                    }
                }
            }
            runCatching {
                if (AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(record.audioSessionId)?.apply {
                        enabled = false
                    }
                }
            }
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("Cannot start microphone")
            }

            // The window overlaps by 75%: at 48000 Hz each 8192-sample window spans about 171 ms,
            // and a new result arrives about every 43 ms.
            val frameSize = 8192
            val hopSize = 2048
            val analysis = ShortArray(frameSize)
            val input = ShortArray(hopSize)
            val detector = YinPitchDetector(preferredRate)
            val tracker = PitchTracker(precision)
            var fill = 0
            onUpdate(TrackedPitch.Listening)

            while (currentCoroutineContext().isActive) {
                val read = record.read(input, 0, input.size, AudioRecord.READ_BLOCKING)
                // A zero or negative count aborts this attempt, and run then moves on to the next
                // source and rate combination.
                if (read <= 0) {
                    throw IllegalStateException("AudioRecord read failed: $read")
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Q on, a silenced client would keep reading silent buffers, so silencing
                    // is treated as a failure.
                    val silenced = record.activeRecordingConfiguration?.isClientSilenced == true
                    if (silenced) {
                        throw IllegalStateException("Microphone is silenced by the system")
                    }
                }
                // Fill the analysis window; once full, analyze it and slide it forward by one hop.
                var inputOffset = 0
                while (inputOffset < read) {
                    // Only what the window still lacks is copied, so a read that crosses the
                    // window boundary completes the frame, and the rest is copied after the slide.
                    val toCopy = min(read - inputOffset, frameSize - fill)
                    input.copyInto(
                        analysis,
                        destinationOffset = fill,
                        startIndex = inputOffset,
                        endIndex = inputOffset + toCopy,
                    )
                    fill += toCopy
                    inputOffset += toCopy
                    if (fill == frameSize) {
                        val detection = detector.detect(analysis)
                        onUpdate(tracker.update(detection, mode, SystemClock.elapsedRealtime()))
                        // The last 6144 samples move to the front and fill drops from 8192 to
                        // 6144, so the next 2048 samples complete the following window.
                        fill -= hopSize
                        analysis.copyInto(
                            destination = analysis,
                            destinationOffset = 0,
                            startIndex = hopSize,
                            endIndex = frameSize,
                        )
                    }
                }
            }
        } finally {
            // Guarding stop and the effect releases keeps a failure in any of them from skipping
            // record.release().
            runCatching { record.stop() }
            runCatching { agc?.release() }
            runCatching { noiseSuppressor?.release() }
            runCatching { echoCanceler?.release() }
            record.release()
        }
    }
}
