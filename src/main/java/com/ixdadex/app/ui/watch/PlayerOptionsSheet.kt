/*
 * Shows a modal bottom sheet of playback options for the current video, built from the player
 * state, watch info and audio-only flows exposed by MainViewModel. A remembered page value
 * switches the sheet between the main menu and sub-pages for quality, speed, subtitles and the
 * sleep timer, and a back arrow returns to the menu. Each row hands the user's choice to the
 * player or the view model, and most choices close the sheet right away. Small private composables
 * draw the rows, switches, check marks and speed shortcuts, while heightLabel and trimSpeed turn
 * heights and speeds into labels.
 */
package com.ixdadex.app.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ClosedCaption
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.theme.Cores

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * O painel de qualidade/velocidade/legenda/timer/equalizador. Num página só,
 * com "voltar" pra sub-telas.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PlayerOptionsSheet(main: MainViewModel, onDismiss: () -> Unit) {
    val p = main.player
    val state by p.state.collectAsState()
    val watch by main.watch.collectAsState()
    val audioOnly by main.audioOnly.collectAsState()
    // The page is kept only while the sheet is in composition, so each new opening starts at MENU;
    // the back arrow sets it to MENU again.
    var page by remember { mutableStateOf(Page.MENU) }

    // Skipping the half-expanded state makes the sheet open at full height in one step.
    val ss = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val info = watch.info
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = ss,
        containerColor = Cores.Superficie,
    ) {
        // The scroll lets long pages, such as the list of qualities, go past the screen height,
        // and the navigation bar padding keeps the last row above the system bar.
        Column(Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 12.dp)) {
            // The header with the back arrow appears only on sub-pages, because the menu itself
            // has no page to go back to.
            if (page != Page.MENU) {
                Row(Modifier.padding(start = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { page = Page.MENU }) {
                        Icon(Icons.Rounded.ArrowBack, null, tint = Cores.Texto)
                    }
                    Text(
                        text = when (page) {
                            Page.QUALIDADE -> "Qualidade"
                            Page.VELOCIDADE -> "Velocidade"
                            Page.LEGENDA -> "Legendas"
                            else -> "Timer pra dormir"
                        },
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }

            when (page) {
                Page.MENU -> {
                    val cur = state.current
                    // A null current item counts as not local, so the quality and subtitle rows
                    // can still show.
                    val localFile = cur?.localUri != null
                    // Quality is offered only for remote, non-live playback.
                    if (!localFile && !state.live) {
                        Item(Icons.Rounded.HighQuality, "Qualidade",
                            trailing = if (state.quality > 0) heightLabel(state.quality) else "Automática") {
                            page = Page.QUALIDADE
                        }
                    }
                    if (!state.live) {
                        Item(Icons.Rounded.Speed, "Velocidade",
                            trailing = if (state.speed == 1f) "Normal" else "${trimSpeed(state.speed)}x") {
                            page = Page.VELOCIDADE
                        }
                    }
                    // Subtitles are offered only for remote playback whose info carries at least
                    // one subtitle track.
                    if (!localFile && info != null && !info.subtitles.isNullOrEmpty()) {
                        Item(Icons.Rounded.ClosedCaption, "Legendas",
                            trailing = state.subtitle ?: "Desligada") { page = Page.LEGENDA }
                    }
                    // The toggle's new value is ignored here; the player flips repeat on its own.
                    Toggle(Icons.Rounded.Repeat, "Repetir este vídeo", state.repeatOne) { p.toggleRepeatOne() }
                    Toggle(Icons.Rounded.Headphones, "Só o áudio", audioOnly) { main.setAudioOnly(it) }
                    // A positive sleepAt is passed to SimpleDateFormat as epoch milliseconds and
                    // shown as the device-locale HH:mm pause time; 0 or less reads as off.
                    Item(Icons.Rounded.Bedtime, "Timer pra dormir",
                        trailing = if (state.sleepAt > 0) {
                            "Pausa às ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(state.sleepAt)}"
                        } else "Desligado") { page = Page.TIMER }
                    Item(Icons.Rounded.Equalizer, "Equalizador e volume", trailing = null) {
                        // The sheet is closed first, then the view model flag is raised so the
                        // equalizer can be shown elsewhere.
                        onDismiss(); main.showEqualizer.value = true
                    }
                }

                Page.QUALIDADE -> {
                    // This height is used only in the label of the automatic row.
                    val autoH = p.defaultQuality()
                    // This row is never marked selected. Tapping it goes back to automatic (0), the
                    // height of `defaultQuality()` on each connection.
                    Choice("Automática (${heightLabel(autoH)} nesta conexão)", selected = false) {
                        p.setQuality(0); onDismiss()
                    }
                    // If info or its quality list is null, a fixed list of heights from 2160 down
                    // to 144 is offered instead.
                    val qs = info?.qualities ?: listOf(2160, 1440, 1080, 720, 480, 360, 240, 144)
                    qs.forEach { h ->
                        val tag = heightLabel(h) + if (h >= 720) "  HD" else ""
                        Choice(tag, selected = state.quality == h) { p.setQuality(h); onDismiss() }
                    }
                }

                Page.VELOCIDADE -> {
                    // The slider keeps its own value, taken from the player speed when this page
                    // is first composed; only the slider and the chips change it after that.
                    var sp by remember { mutableFloatStateOf(state.speed) }
                    // quantiza em passos de 0,05x
                    val quantized = (sp * 20).toInt() / 20f
                    Text(
                        text = "${trimSpeed(quantized)}x",
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp),
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // The player gets the new speed only when the drag ends, with the same
                    // truncation as the label, so dragging does not change playback on every step;
                    // the range is 0.25x to 4x.
                    Slider(
                        value = sp,
                        onValueChange = { sp = it },
                        onValueChangeFinished = { p.setSpeed(((sp * 20).toInt() / 20f)) },
                        valueRange = 0.25f..4f,
                        colors = SliderDefaults.colors(thumbColor = Cores.Acento, activeTrackColor = Cores.Acento),
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )
                    FlowRow(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each chip sets the player speed and moves the slider, so the label and
                        // thumb match the chosen preset.
                        Chip("0,25x") { p.setSpeed(0.25f); sp = 0.25f }
                        Chip("0,5x") { p.setSpeed(0.5f); sp = 0.5f }
                        Chip("1x") { p.setSpeed(1f); sp = 1f }
                        Chip("1,5x") { p.setSpeed(1.5f); sp = 1.5f }
                        Chip("2x") { p.setSpeed(2f); sp = 2f }
                        Chip("3x") { p.setSpeed(3f); sp = 3f }
                        Chip("4x") { p.setSpeed(4f); sp = 4f }
                    }
                    // Tapping saves the player's current speed, not the slider value, as the
                    // default for all videos.
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            main.prefs.defaultSpeed = state.speed
                        }.padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Usar ${trimSpeed(state.speed)}x em todos os vídeos",
                            modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        // The check mark needs an exact float match between the saved default and
                        // the current speed.
                        if (main.prefs.defaultSpeed == state.speed) {
                            Icon(Icons.Rounded.Check, null, tint = Cores.Acento)
                        }
                    }
                }

                // The "off" row is selected when no subtitle is active. Tracks are sorted by their
                // auto flag, so tracks with false come before tracks with true, and sortedBy keeps
                // the rest of the order. A track counts as selected when its label matches, so two
                // tracks with the same label would both show a check.
                Page.LEGENDA -> {
                    Choice("Desligada", selected = state.subtitle == null) { p.setSubtitle(null); onDismiss() }
                    (info?.subtitles ?: emptyList()).sortedBy { it.auto }.forEach { s ->
                        Choice(s.label, selected = state.subtitle == s.label) { p.setSubtitle(s); onDismiss() }
                    }
                }

                Page.TIMER -> {
                    // Only the off row can show as selected; the preset rows are never marked,
                    // even while a timer runs. sleepIn gets 0 for off and a number of minutes for
                    // each preset.
                    Choice("Desligado", state.sleepAt == 0L) { p.sleepIn(0); onDismiss() }
                    listOf(15, 30, 45, 60, 90).forEach { m ->
                        Choice("$m minutos", false) { p.sleepIn(m); onDismiss() }
                    }
                    // -1 asks the player to pause when the current video ends rather than after a
                    // set time.
                    Choice("No fim deste vídeo", false) { p.sleepIn(-1); onDismiss() }
                }
            }
        }
    }
}

/**
 * Heights of 2160 and up read "4K", heights of 1440 and up read "1440p", and the rest read as the
 * height plus "p", so 1600 gives "1440p" and 480 gives "480p".
 */
fun heightLabel(h: Int): String = if (h >= 2160) "4K" else if (h >= 1440) "1440p" else "${h}p"

/** Velocidade sem zeros à direita, com vírgula: 1f dá "1", 1.25f dá "1,25", 0.5f dá "0,5". */
fun trimSpeed(s: Float): String = String.format(Locale("pt", "BR"), "%.2f", s).trimEnd('0').trimEnd(',')

/** Atalho de velocidade. */
@Composable
private fun Chip(label: String, onClick: () -> Unit) {
    // A corner size of 50 percent gives a pill shape. The clip comes before the background so the
    // fill is rounded, and the clickable comes before the padding so the padded area also takes
    // taps.
    Text(
        label,
        color = Cores.Texto,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(Cores.Superficie2)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * A menu row with an icon, a title that fills the free width, and an optional value at the far
 * right; a null trailing shows no value.
 */
@Composable
private fun Item(icon: ImageVector, title: String, trailing: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 22.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Cores.TextoFraco)
        Spacer(Modifier.width(18.dp))
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        trailing?.let { Text(it, color = Cores.TextoFraco, style = MaterialTheme.typography.bodyMedium) }
    }
}

/**
 * Both a tap on the row and the Switch itself call onChange with the opposite of the current
 * value. The row uses less vertical padding than Item because the Switch is taller than a text
 * line.
 */
@Composable
private fun Toggle(icon: ImageVector, title: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!value) }.padding(horizontal = 22.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Cores.TextoFraco)
        Spacer(Modifier.width(18.dp))
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = value, onCheckedChange = onChange, colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White, checkedTrackColor = Cores.Acento))
    }
}

/**
 * A single-choice row. The fixed icon box keeps the text in the same place whether or not the
 * check mark is drawn, and the selected row shows its text in the accent color.
 */
@Composable
private fun Choice(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 22.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box24 {
            if (selected) Icon(Icons.Rounded.Check, null, tint = Cores.Acento)
        }
        Spacer(Modifier.width(14.dp))
        Text(text, color = if (selected) Cores.Acento else Cores.Texto,
            style = MaterialTheme.typography.bodyLarge)
    }
}

// caixa fixa de 24dp pra alinhar as opções com ou sem o check
@Composable
private fun Box24(content: @Composable () -> Unit) {
    Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
        content()
    }
}
