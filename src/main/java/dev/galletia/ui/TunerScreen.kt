/*
 * Draws the whole tuner as a function of one TunerUiState. It shows a header with a microphone
 * indicator, the instrument and precision choices, the instrument's open strings, the matched
 * note, and a status area chosen by TunerStatus. Every user action leaves only through the
 * callbacks, and apart from the scroll position nothing is remembered here. Only the Tracking
 * status carries a pitch, and the highlighted string, the note name, the cents reading, the hint
 * and the scale all come from it. Reading and CentsScale judge cents against the precision's
 * tunedCents and draw the scale over ±scaleCents.
 */
package dev.galletia.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.galletia.R
import dev.galletia.domain.InstrumentMode
import dev.galletia.domain.TuningPrecision
import dev.galletia.domain.TuningString
import dev.galletia.dsp.TrackedPitch
import dev.galletia.viewmodel.TunerStatus
import dev.galletia.viewmodel.TunerUiState
import kotlin.math.abs

// Label shown inside the retry button.
internal val retryButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.retry))
}

@Composable
internal fun TunerScreen(
    state: TunerUiState,
    onSelectMode: (InstrumentMode) -> Unit,
    onSelectPrecision: (TuningPrecision) -> Unit,
    onAllow: () -> Unit,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
) {
    val status = state.status
    // For any other status this is null, so no string is highlighted and the no_note text is
    // shown.
    val tracked = (status as? TunerStatus.Tracking)?.pitch
    val colors = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxSize(), color = colors.background) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
                // The indicator is on for Listening, Uncertain and Tracking. It is off for
                // Starting, AudioUnavailable and PermissionRequired.
                val capturing = status is TunerStatus.Listening ||
                    status is TunerStatus.Uncertain ||
                    status is TunerStatus.Tracking
                Text(
                    stringResource(if (capturing) R.string.mic_active else R.string.mic_inactive),
                    color = if (capturing) colors.primary else colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Choices(InstrumentMode.entries, state.mode, onSelectMode) {
                // Two-way mapping: any mode other than GUITAR gets the bass label.
                if (it == InstrumentMode.GUITAR) R.string.guitar else R.string.bass
            }
            Choices(TuningPrecision.entries, state.precision, onSelectPrecision) {
                if (it == TuningPrecision.STANDARD) R.string.standard_mode else R.string.precise_mode
            }
            Text(stringResource(R.string.standard_tuning), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The match is checked by equality against the current mode's strings, so a
                // highlight appears only for a string in this row.
                state.mode.strings.forEach { OpenString(it, selected = it == tracked?.match?.string) }
            }
            Text(
                stringResource(R.string.reference),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Matches the label in the string's circle, so a tracked A string shows "A2" twice.
            Text(
                tracked?.match?.string?.let(::noteName) ?: stringResource(R.string.no_note),
                style = MaterialTheme.typography.displayLarge,
            )
            when (status) {
                is TunerStatus.PermissionRequired -> {
                    val permanent = status.permanentlyDenied
                    Message(if (permanent) R.string.permission_settings else R.string.permission)
                    // A permanent denial can no longer be answered by the system dialog, so the
                    // button opens the app's settings page instead of asking again.
                    Button(onClick = if (permanent) onOpenSettings else onAllow) {
                        Text(stringResource(if (permanent) R.string.open_settings else R.string.allow))
                    }
                }
                TunerStatus.AudioUnavailable -> {
                    Message(R.string.audio_error)
                    Button(onClick = onRetry, content = retryButtonContent)
                }
                TunerStatus.Starting -> Message(R.string.starting)
                TunerStatus.Listening -> Message(R.string.play_string)
                TunerStatus.Uncertain -> Message(R.string.uncertain)
                is TunerStatus.Tracking -> Reading(status.pitch, state.precision)
            }
        }
    }
}

/**
 * Joins the note and octave with no separator, for example note "A" and octave 2 give "A2".
 */
private fun noteName(string: TuningString) = "${string.note}${string.octave}"

@Composable
private fun <T> Choices(options: List<T>, selected: T, onSelect: (T) -> Unit, label: (T) -> Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(stringResource(label(option))) },
            )
        }
    }
}

@Composable
private fun OpenString(string: TuningString, selected: Boolean) {
    val colors = MaterialTheme.colorScheme
    // The description is set only on the selected circle. Unselected circles are announced by
    // their text alone.
    val description = stringResource(R.string.selected_string, string.number, noteName(string))
    Box(
        Modifier
            .size(44.dp)
            .background(if (selected) colors.primary else colors.surface, CircleShape)
            .semantics { if (selected) contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(noteName(string), color = if (selected) colors.onPrimary else colors.onSurface)
    }
}

@Composable
private fun Message(@StringRes text: Int) {
    Text(stringResource(text), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun Reading(pitch: TrackedPitch.Tracking, precision: TuningPrecision) {
    val cents = pitch.match.cents
    // The bound is inclusive: a reading exactly tunedCents away counts as in tune.
    val inTune = abs(cents) <= precision.tunedCents
    val accent = if (inTune) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary
    Text(stringResource(R.string.frequency_format, pitch.frequencyHz))
    Text(stringResource(R.string.cents_format, cents), color = accent, style = MaterialTheme.typography.headlineSmall)
    CentsScale(cents, precision, accent)
    // Flat (negative cents) needs more tension, sharp less.
    val hint = when {
        !inTune && cents < 0 -> R.string.tighten
        !inTune -> R.string.loosen
        pitch.stable -> R.string.tuned
        else -> R.string.stabilizing
    }
    Text(stringResource(hint), color = accent, style = MaterialTheme.typography.titleLarge)
}

/** Spans ±scaleCents with a tick every centsPerStep; the band in the middle is ±tunedCents. */
@Composable
private fun CentsScale(cents: Double, precision: TuningPrecision, needleColor: Color) {
    val colors = MaterialTheme.colorScheme
    val range = precision.scaleCents
    // Both the reading and the range go into the spoken text, so the scale can be described
    // without seeing the needle.
    val description = stringResource(
        if (precision == TuningPrecision.PRECISE) R.string.scale_accessibility
        else R.string.standard_scale_accessibility,
        cents,
        range,
    )
    // clearAndSetSemantics replaces the semantics of the canvas and labels below it with this one
    // description, so the scale is announced as a single item.
    Column(Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = description }) {
        Canvas(Modifier.fillMaxWidth().height(48.dp)) {
            // Maps cents linearly onto the canvas width: -range goes to 0, 0 to the middle and
            // +range to the full width. With a width of 400 and a range of 50, +10 cents lands at
            // 400 × 60 / 100 = 240.
            fun x(value: Double) = (size.width * (value + range) / (2 * range)).toFloat()
            val band = precision.tunedCents
            // Tinted band between x(-band) and x(band), showing where a reading counts as in tune.
            drawRect(
                colors.primary.copy(alpha = 0.25f),
                topLeft = Offset(x(-band), 0f),
                size = Size(x(band) - x(-band), size.height),
            )
            // Every fifth step, counted from zero, gets a full-height tick and the others half
            // height. The zero tick uses the stronger color. If range is not a multiple of
            // centsPerStep, the last tick falls short of +range.
            for (tick in -range..range step precision.centsPerStep) {
                val top = if (tick % (5 * precision.centsPerStep) == 0) 0f else size.height / 2
                val color = if (tick == 0) colors.onSurface else colors.outline
                val tickX = x(tick.toDouble())
                drawLine(color, Offset(tickX, top), Offset(tickX, size.height), 1.dp.toPx())
            }
            // The needle is clamped, so a reading of +80 on a ±50 scale is drawn at the right
            // edge.
            val needle = x(cents.coerceIn(-range.toDouble(), range.toDouble()))
            drawLine(needleColor, Offset(needle, 0f), Offset(needle, size.height), 3.dp.toPx())
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The end labels are built from the number and not from string resources.
            Text("-$range", color = colors.onSurfaceVariant)
            Text(stringResource(R.string.zero_cents), color = colors.onSurfaceVariant)
            Text("+$range", color = colors.onSurfaceVariant)
        }
    }
}
