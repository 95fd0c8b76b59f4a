/*
 * Holds the tuner's UI state as a StateFlow and runs at most one live audio capture job, launched
 * by start, against it. Mode and precision are read from shared preferences at construction and
 * saved on each change. A change made while capturing stops the job, saves, then starts again, so
 * the new capture uses the new values. start runs the capture on the IO dispatcher under a mutex
 * and maps each tracked pitch to a status. The generation counter, bumped by start and stop, drops
 * writes from an outdated capture, and failures map to permission or audio-unavailable statuses.
 */
package dev.galletia.viewmodel

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.galletia.audio.AudioCapture
import dev.galletia.domain.InstrumentMode
import dev.galletia.domain.TuningPrecision
import dev.galletia.dsp.TrackedPitch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TunerViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("tuner", Context.MODE_PRIVATE)
    /**
     * If the stored name matches no constant, valueOf throws, and runCatching falls back to
     * GUITAR.
     */
    private val initialMode = runCatching {
        InstrumentMode.valueOf(
            preferences.getString("mode", InstrumentMode.GUITAR.name) ?: InstrumentMode.GUITAR.name
        )
    }.getOrDefault(InstrumentMode.GUITAR)
    private val initialPrecision = if (preferences.getBoolean("precise", false)) {
        TuningPrecision.PRECISE
    } else {
        TuningPrecision.STANDARD
    }

    /**
     * The status starts as PermissionRequired(false) and stays so until start or
     * permissionRequired changes it.
     */
    private val mutableState = MutableStateFlow(
        TunerUiState(
            mode = initialMode,
            precision = initialPrecision,
            status = TunerStatus.PermissionRequired(false)
        )
    )
    internal val state: StateFlow<TunerUiState> = mutableState.asStateFlow()

    private val capture = AudioCapture(application)
    /**
     * A restarted capture waits here until the cancelled job's locked block exits, so two runs
     * never overlap on the one capture object.
     */
    private val captureMutex = Mutex()
    private var captureJob: Job? = null

    // Incremented on every start/stop; status writes from a previous (or stopped)
    // capture observe a stale value and are dropped, so a frame in flight on the
    // IO dispatcher can never overwrite the state a newer, restarted capture is driving.
    @Volatile
    private var generation = 0

    fun selectMode(mode: InstrumentMode) {
        select(mode, state.value.precision)
    }

    fun selectPrecision(precision: TuningPrecision) {
        select(state.value.mode, precision)
    }

    // Persists the selection and restarts a running capture with the new settings.
    private fun select(mode: InstrumentMode, precision: TuningPrecision) {
        // An unchanged selection returns early: no preference write and no restart.
        if (state.value.mode == mode && state.value.precision == precision) return
        // This is read before stop, because stop sets captureJob to null.
        val wasRunning = captureJob?.isActive == true
        if (wasRunning) stop()
        preferences.edit {
            putString("mode", mode.name)
            putBoolean("precise", precision == TuningPrecision.PRECISE)
        }
        mutableState.update {
            it.copy(
                mode = mode,
                precision = precision,
                status = if (it.status is TunerStatus.Tracking || it.status == TunerStatus.Uncertain) {
                    TunerStatus.Listening
                } else {
                    it.status
                }
            )
        }
        if (wasRunning) start()
    }

    fun permissionRequired(permanent: Boolean) {
        // Stopping first bumps generation, so a frame still in flight can't overwrite the
        // permission status.
        stop()
        mutableState.update {
            it.copy(status = TunerStatus.PermissionRequired(permanent))
        }
    }

    fun start() {
        // A repeat call while the job is active does nothing and leaves generation alone.
        if (captureJob?.isActive == true) return
        val startGeneration = ++generation
        // The capture uses mode and precision as they are now; later changes reach it only through
        // the restart in select.
        val snapshot = state.value
        mutableState.update { it.copy(status = TunerStatus.Starting) }
        captureJob = viewModelScope.launch {
            try {
                captureMutex.withLock {
                    withContext(Dispatchers.IO) {
                        capture.run(snapshot.mode, snapshot.precision) { pitch ->
                            mutableState.update { current ->
                                if (startGeneration != generation) return@update current
                                val status = when (pitch) {
                                    TrackedPitch.Listening -> TunerStatus.Listening
                                    TrackedPitch.Uncertain -> TunerStatus.Uncertain
                                    is TrackedPitch.Tracking -> TunerStatus.Tracking(pitch)
                                }
                                current.copy(status = status)
                            }
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so the generic Exception catch below never reports a cancellation as
                // AudioUnavailable.
                throw cancelled
            } catch (_: SecurityException) {
                // After a stop or a newer start the generations differ, so a failure from an old
                // job leaves the status alone.
                if (startGeneration == generation) {
                    mutableState.update {
                        it.copy(status = TunerStatus.PermissionRequired(false))
                    }
                }
            } catch (_: Exception) {
                if (startGeneration == generation) {
                    mutableState.update { it.copy(status = TunerStatus.AudioUnavailable) }
                }
            }
        }
    }

    fun stop() {
        // This is bumped before cancelling, so a frame already being delivered sees a stale value
        // and is dropped.
        generation++
        captureJob?.cancel()
        captureJob = null
    }

    override fun onCleared() {
        // Cancels the capture explicitly before the scope is torn down.
        stop()
        super.onCleared()
    }
}
