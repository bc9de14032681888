/*
 * Shows a bottom sheet that reads and writes the shared audio effects object at
 * main.graph.effects. Its state and available flows are collected as Compose state, so each change
 * made through update, setPreset or setGain comes back as new state and redraws the header, preset
 * chips, band bars and sliders. Each band gain is turned into a 0..1 fraction for VerticalBar and
 * turned back into decibels over rangeDb when the user touches the bar. The three sliders at the
 * bottom set enabled to true along with their own value.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.ixdadex.app.ui.sheets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.ixdadex.app.player.AudioEffects
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.Pill
import com.ixdadex.app.ui.theme.Cores
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun EqualizerSheet(main: MainViewModel, onDismiss: () -> Unit) {
    val effects = main.graph.effects
    // state carries enabled, preset, gains and the three slider values; available only picks
    // whether the subtitle shows the preset name or a hint.
    val state by effects.state.collectAsState()
    val available by effects.available.collectAsState()

    // Skipping the partially expanded state opens the sheet at full height, and the inner Column
    // scrolls when the content is taller than the screen.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Cores.Superficie,
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 20.dp),
        ) {
            // Cabeçalho + liga/desliga
            Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Equalizador", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        if (available) state.preset else "Toque uma música pra ativar",
                        color = Cores.TextoFraco, style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Only the enabled field changes here; copy keeps preset, gains and slider values
                // as they were.
                Switch(
                    checked = state.enabled,
                    onCheckedChange = { effects.update { s -> s.copy(enabled = it) } },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Cores.Acento),
                )
            }

            // Presets (chips roláveis)
            val scroll = rememberScrollState()
            Row(
                Modifier.horizontalScroll(scroll).padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
            ) {
                // Chips follow the key order of PRESETS, and a chip is highlighted only while
                // effects are enabled and its name equals state.preset, so a disabled equalizer
                // shows no chip selected.
                for (name in AudioEffects.PRESETS.keys) {
                    Pill(name, selected = state.enabled && state.preset == name, onClick = { effects.setPreset(name) })
                }
            }

            // Faixas verticais, uma por banda, com ganho em cima e frequência embaixo
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp).alpha(if (state.enabled) 1f else 0.4f),
                horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top,
            ) {
                // The start and endInclusive of rangeDb set the decibel span that fills the whole
                // bar height.
                val range = effects.rangeDb
                // A band with no entry in state.gains is drawn at 0 dB, so a gains list shorter
                // than bands does not fail.
                effects.bands.forEachIndexed { i, hz ->
                    val value = state.gains.getOrElse(i) { 0f }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Positive gains get a plus sign after rounding, e.g. 5.6 shows "+6", -3.4
                        // shows "-3", and exactly zero shows "0" in the faint colour.
                        Text(
                            "${if (value > 0) "+" else ""}${value.roundToInt()}",
                            color = if (value != 0f) Cores.Acento else Cores.TextoFraco,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Spacer(Modifier.height(6.dp))
                        // With a range of -12 to 12, a gain of 6 becomes (6 + 12) / 24 = 0.75, and
                        // a touch at fraction 0.25 is sent back as -12 + 0.25 * 24 = -6 dB.
                        VerticalBar(
                            value = (value - range.start) / (range.endInclusive - range.start),
                            onChange = { p -> effects.setGain(i, range.start + p * (range.endInclusive - range.start)) },
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(freqLabel(hz), color = Cores.TextoFraco, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }

            Spacer(Modifier.height(18.dp))

            // Knobs (0–100 %)
            Knob("Graves", "Reforço extra no grave", state.bass, state.enabled) { v -> effects.update { it.copy(enabled = true, bass = v) } }
            // Like the slider above it, each slider call forces enabled to true, so moving one
            // while the equalizer is off also switches the effects on.
            Knob("Espacial", "Som mais aberto no fone", state.virtualizer, state.enabled) { v -> effects.update { it.copy(enabled = true, virtualizer = v) } }
            Knob("Volume extra", "Até +10 dB quando a música é baixa", state.loudness, state.enabled) { v -> effects.update { it.copy(enabled = true, loudness = v) } }
        }
    }
}

/**
 * Integer division drops everything below a tenth of a kHz: 1500 gives "1.5k", 2250 gives "2.2k",
 * 1000 gives "1.0k" trimmed to "1k", 14000 gives "14k", and 60 stays "60".
 */
private fun freqLabel(hz: Int): String = if (hz >= 1000) "${hz / 100 / 10f}k".replace(".0k", "k") else "$hz"

/**
 * The Slider keeps its default 0..1 range and the label shows it as a percentage, e.g. 0.375 shows
 * "38%"; when disabled it is only dimmed to half opacity and still accepts input.
 */
@Composable
private fun Knob(title: String, subtitle: String, value: Float, enabled: Boolean, onChange: (Float) -> Unit) {
    Column(Modifier.padding(horizontal = 20.dp, vertical = 4.dp).alpha(if (enabled) 1f else 0.5f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = Cores.TextoFraco, style = MaterialTheme.typography.bodySmall)
            }
            Text("${(value * 100).roundToInt()}%", color = Cores.Acento, style = MaterialTheme.typography.labelLarge)
        }
        Slider(
            value = value, onValueChange = onChange,
            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Cores.Acento, inactiveTrackColor = Cores.Borda),
        )
    }
}

/** Barra vertical desenhada em Canvas, ajustável por toque ou arraste. */
@Composable
private fun VerticalBar(value: Float, onChange: (Float) -> Unit) { // value 0..1
    // Clamping affects only drawing, so a gain outside rangeDb is drawn pinned at the top or
    // bottom end.
    val frac = value.coerceIn(0f, 1f)
    Canvas(
        Modifier.width(34.dp).height(190.dp)
            .pointerInput(Unit) {
                // Screen y grows downward, so the fraction is inverted: a tap at the top edge
                // gives 1, the middle 0.5 and the bottom 0.
                detectTapGestures { o -> onChange(1f - (o.y / size.height).coerceIn(0f, 1f)) }
            }
            .pointerInput(Unit) {
                // Consuming each drag change keeps the sheet's vertical scroll from also moving
                // while a band is dragged.
                detectVerticalDragGestures { change, _ ->
                    change.consume()
                    onChange(1f - (change.position.y / size.height).coerceIn(0f, 1f))
                }
            },
    ) {
        // The track is 6 dp wide and centred horizontally in the 34 dp canvas.
        val barW = 6.dp.toPx()
        val x = size.width / 2 - barW / 2
        // Trilho de fundo
        drawRoundRect(Cores.Borda, Offset(x, 0f), Size(barW, size.height), CornerRadius(barW, barW))
        // Preenchimento a partir do centro (0 dB)
        val centerY = size.height / 2
        // On a 190 dp bar, frac 0.75 puts valueY at 47.5 dp, so the fill runs from there down to
        // the centre at 95 dp; frac 0.25 puts it at 142.5 dp, and min and abs make the fill start
        // at the centre and grow downward instead.
        val valueY = size.height * (1f - frac)
        val top = min(centerY, valueY)
        // The gradient runs from the darker accent at the top of the filled area to the plain
        // accent at its bottom.
        val tower = Brush.verticalGradient(listOf(Cores.AcentoEscuro, Cores.Acento))
        drawRoundRect(tower, Offset(x, top), Size(barW, abs(centerY - valueY)), CornerRadius(barW, barW))
        // Linha 0 dB
        drawLine(Color.White.copy(alpha = 0.25f), Offset(x - 6.dp.toPx(), centerY), Offset(x + barW + 6.dp.toPx(), centerY), 1.dp.toPx())
        // Polegar
        drawCircle(Color.White, 9.dp.toPx(), Offset(size.width / 2, valueY))
    }
}
