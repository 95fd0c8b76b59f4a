package dev.galletia.viewmodel

import dev.galletia.domain.InstrumentMode
import dev.galletia.domain.TuningPrecision

/**
 * Everything the presentation layer needs to render the current frame.
 */
internal data class TunerUiState(
    val mode: InstrumentMode,
    val precision: TuningPrecision,
    val status: TunerStatus,
)
