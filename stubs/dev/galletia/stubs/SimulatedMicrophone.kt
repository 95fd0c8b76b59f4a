// Stand-in for the phone's microphone and the system's answers about it under Robolectric, the
// app's host here: a tone generator behind ShadowAudioRecord, an audio service that reports no
// silenced recording, and the system's permission dialog. Not part of the app.
package dev.galletia.stubs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.media.IAudioService
import java.lang.reflect.Proxy
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowServiceManager

object SimulatedMicrophone {
    /** The sine the microphone hears, in Hz: 0 is silence, null a microphone whose reads fail. */
    @Volatile
    var frequencyHz: Double? = 0.0

    // ShadowAudioRecord asks its provider for a source on every read, so the tone's phase lives here.
    private var phase = 0.0

    /** Call once per test or run, before capture starts. */
    fun install(frequencyHz: Double?) {
        this.frequencyHz = frequencyHz
        ShadowAudioRecord.setSourceProvider { record -> ToneSource(record.sampleRate) }
        // AudioRecord.getActiveRecordingConfiguration asks the audio service, which Robolectric
        // leaves without an answer.
        val audioService = Proxy.newProxyInstance(
            IAudioService::class.java.classLoader,
            arrayOf(IAudioService::class.java),
        ) { _, method, _ ->
            if (method.name == "getActiveRecordingConfigurations") emptyList<Any>() else null
        } as IAudioService
        ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService::class.java, audioService)
    }

    /**
     * Answers the activity's pending RECORD_AUDIO request as the system's dialog does, through
     * the activity result that Activity.requestPermissions waits for.
     */
    fun answerPermissionRequest(activity: Activity, grant: Boolean) {
        if (grant) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.RECORD_AUDIO))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, answer)
    }

    private class ToneSource(private val sampleRate: Int) : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val hz = frequencyHz ?: return AudioRecord.ERROR_DEAD_OBJECT
            for (i in offsetInShorts until offsetInShorts + sizeInShorts) {
                audioData[i] = (sin(phase) * 12_000).toInt().toShort()
                phase = (phase + 2 * PI * hz / sampleRate) % (2 * PI)
            }
            // A real microphone hands samples over as fast as they are recorded.
            Thread.sleep(sizeInShorts * 1000L / sampleRate)
            return sizeInShorts
        }
    }
}
