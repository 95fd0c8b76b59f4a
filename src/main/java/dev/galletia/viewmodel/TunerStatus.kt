/*
 * Closed set of tuner states: only Tracking carries a pitch reading, and PermissionRequired
 * records whether denial is permanent, so a when over it can be exhaustive.
 */
package dev.galletia.viewmodel

import dev.galletia.dsp.TrackedPitch

internal sealed interface TunerStatus {
    data object Starting : TunerStatus

    data class Tracking(
        val pitch: TrackedPitch.Tracking,
    ) : TunerStatus

    data object Listening : TunerStatus

    data object Uncertain : TunerStatus

    data class PermissionRequired(
        val permanentlyDenied: Boolean,
    ) : TunerStatus

    data object AudioUnavailable : TunerStatus
}
