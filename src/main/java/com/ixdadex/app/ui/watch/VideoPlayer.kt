/*
 * Composes the player: a black Box showing the video surface, or the thumbnail in audio-only mode.
 * On top sit a buffering spinner, a top badge, a notice for the skipped segment and a fading
 * control overlay. Playback data comes from the connection's flows and the view model's watch and
 * audioOnly flows. Remembered states hold overlay visibility, the hide timer, double-tap direction
 * and count, holding, zoom, the gesture label and volume/brightness levels. Two pointerInput
 * layers split input: one runs the swipe handler per gesture, the other handles taps, double taps
 * and presses. poke shows the controls and schedules them to hide again.
 */
package com.ixdadex.app.ui.watch

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.Segment
import com.ixdadex.app.data.formatDuration
import com.ixdadex.app.player.PlayerConnection
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.Thumb
import com.ixdadex.app.ui.theme.Cores
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * O player completo: imagem, controles que somem sozinhos, barra com capítulos e trechos
 * marcados, aviso do trecho pulado, dois toques pra pular, segurar pra 2x, gestos de brilho,
 * volume e zoom na tela cheia, e o botão das opções.
 */
@Composable
fun VideoPlayer(
    main: MainViewModel,
    fullscreen: Boolean,
    onFullscreen: (Boolean) -> Unit,
    onMinimize: () -> Unit,
    modifier: Modifier,
) {
    val conn = main.player
    val state by conn.state.collectAsState()
    val player by conn.player.collectAsState()
    val pos by conn.position.collectAsState()
    val segments by conn.segments.collectAsState()
    val watch by main.watch.collectAsState()
    val audioOnly by main.audioOnly.collectAsState()
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // The controls start visible. The first poke, launched below, arms the timer that hides them.
    val controls = remember { mutableStateOf(true) }
    val hideJob = remember { mutableStateOf<Job?>(null) }
    // Rebuilt when the connection changes, so the returned action works with the current conn.
    val onPoke = remember(conn) { pokeAction(scope, controls, hideJob, conn) }
    val holding = remember { mutableStateOf(false) }
    // Sign of the last double tap: 1 forward, -1 back, 0 for no badge. The count holds how many
    // came in a row. For example, three right-side double taps with seekStepSec 10 show "+30 s".
    val doubleTap = remember { mutableIntStateOf(0) }
    val doubleTapCount = remember { mutableIntStateOf(0) }
    val skipped = remember { mutableStateOf<Segment?>(null) }
    val zoom = remember { mutableStateOf(false) }
    val gesture = remember { mutableStateOf<Pair<ImageVector, String>?>(null) }
    val volLevel = remember { mutableFloatStateOf(0f) }
    val bright = remember { mutableFloatStateOf(0.5f) }
    var options by remember { mutableStateOf(false) }
    val audio = remember { context.getSystemService(AudioManager::class.java) }
    // The stream's maximum volume, read once and never below 1 when handed to the gesture handler.
    val maxVol = remember { audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }

    // Keyed on conn, so collection restarts for a new connection. Every skip event ends up in the
    // skipped state shown as "Pulou:".
    LaunchedEffect(conn) { conn.skips.collect(SkipEventCollector(skipped)) }
    // Keyed on the count, so each new double tap cancels the running effect and starts it again.
    // Nothing runs while the count is 0.
    LaunchedEffect(doubleTapCount.intValue) { if (doubleTapCount.intValue > 0) resetDoubleTap(doubleTap, doubleTapCount) }
    LaunchedEffect(Unit) { onPoke() }
    // The value returned by ScreenBrightnessReset is this effect's dispose result, run when the
    // player leaves composition.
    DisposableEffect(Unit) { ScreenBrightnessReset(context) }

    Box(
        modifier.background(Color.Black)
            .pointerInput(fullscreen) {
                awaitEachGesture {
                    handleVideoGestures(
                        fullscreen, main.prefs.gestures, audio, maxVol, main, context, density,
                        onMinimize, onFullscreen, volLevel, bright, gesture, zoom,
                    )
                }
            }
            .pointerInput(conn) {
                // A tap hides visible controls at once. A tap on hidden controls shows them again
                // through onPoke.
                detectTapGestures(
                    onTap = { if (controls.value) controls.value = false else onPoke() },
                    onDoubleTap = { at ->
                        // Metade direita avança, esquerda volta, "Dois toques pula" segundos.
                        val forward = at.x > size.width / 2
                        val step = main.prefs.seekStepSec * 1000L
                        conn.seekBy(if (forward) step else -step)
                        doubleTap.intValue = if (forward) 1 else -1
                        doubleTapCount.intValue += 1
                    },
                    onPress = { holdForDoubleSpeed(conn, scope, holding) },
                )
            },
    ) {
        // In audio-only mode the surface is not composed, and the current item's thumbnail fills
        // the box instead.
        if (audioOnly) {
            Thumb(state.current?.thumb, Modifier.fillMaxSize(), shape = RoundedCornerShape(0.dp))
        } else {
            // The zoom flag is passed as fill, so zooming covers the box and crops the edges
            // instead of letterboxing.
            VideoSurface(player, zoom.value, Modifier.fillMaxSize(), state.isPlaying)
        }
        if (state.isBuffering) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(42.dp), color = Color.White)
        }
        // Only one badge shows at a time. The double-tap total wins over the 2x hold, which wins
        // over the swipe gesture's label.
        val badge = when {
            doubleTap.intValue != 0 ->
                (if (doubleTap.intValue > 0) "+" else "−") + "${doubleTapCount.intValue * main.prefs.seekStepSec} s"
            holding.value -> "2x ▶▶"
            else -> gesture.value?.second
        }
        badge?.let {
            Text(
                it, color = Color.White, style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 16.dp)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
        // Lifted 56 dp above the bottom, so the notice sits above the time row and the progress
        // bar.
        skipped.value?.let { seg ->
            Text(
                "Pulou: ${seg.label}", color = Color.White, style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.align(Alignment.BottomStart).padding(12.dp, 12.dp, 12.dp, 56.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
        AnimatedVisibility(controls.value, Modifier.fillMaxSize(), enter = fadeIn(), exit = fadeOut()) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))) {
                Row(Modifier.fillMaxWidth().align(Alignment.TopStart)) {
                    IconButton(onClick = onMinimize) {
                        Icon(Icons.Rounded.KeyboardArrowDown, "Minimizar", tint = Color.White)
                    }
                    Spacer(Modifier.weight(1f))
                    // Opening the options also restarts the hide timer.
                    IconButton(onClick = { options = true; onPoke() }) {
                        Icon(Icons.Rounded.MoreVert, "Opções", tint = Color.White)
                    }
                }
                IconButton(
                    onClick = { conn.toggle(); onPoke() },
                    Modifier.align(Alignment.Center).size(64.dp),
                ) {
                    Icon(
                        if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        "Tocar/pausar", tint = Color.White, modifier = Modifier.size(48.dp),
                    )
                }
                Column(Modifier.fillMaxWidth().align(Alignment.BottomStart)) {
                    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Positions are in ms and divided into seconds for formatDuration. Either
                        // side falls back to 0:00 when formatDuration returns empty text.
                        Text(
                            if (state.live) "AO VIVO"
                            else "${formatDuration(pos / 1000).ifEmpty { "0:00" }} / " +
                                formatDuration(state.durationMs / 1000).ifEmpty { "0:00" },
                            color = if (state.live) Cores.Acento else Color.White,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Spacer(Modifier.weight(1f))
                        IconButton(onClick = { onFullscreen(!fullscreen) }) {
                            Icon(
                                if (fullscreen) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                                "Tela cheia", tint = Color.White,
                            )
                        }
                    }
                    // Live streams get no progress bar. The call returns a composable function,
                    // which the trailing () invokes. A seek also pokes to keep the controls up,
                    // and a skip sets the notice.
                    if (!state.live) {
                        PlayerProgressBarRecompose(
                            Color.White.copy(alpha = 0.3f), Cores.Acento, Cores.Acento,
                            segments, watch.info?.chapters ?: emptyList(), true,
                            { conn.seekTo(it); onPoke() }, { skipped.value = it },
                            Modifier.padding(horizontal = 4.dp),
                        )()
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
    // The sheet is composed outside the Box, so it doesn't depend on the overlay being visible.
    // Its dismiss callback clears the flag.
    if (options) PlayerOptionsSheet(main) { options = false }
}

/** Mostra os controles e os esconde de novo depois de 3 s, se estiver tocando. */
fun poke(scope: CoroutineScope, controls: MutableState<Boolean>, hideJob: MutableState<Job?>, conn: PlayerConnection) {
    controls.value = true
    // Cancelling the previous timer means only the most recent poke decides when the controls
    // hide.
    hideJob.value?.cancel()
    hideJob.value = scope.launch {
        delay(3000)
        // The check runs when the timer fires, not when it starts. If playback paused in the
        // meantime, the controls stay visible.
        if (conn.state.value.isPlaying) controls.value = false
    }
}

/** A Activity por trás de um Context da UI (que pode vir embrulhado). */
fun Context.findActivity(): Activity? {
    var c: Context? = this
    // Walks the chain of base contexts until an Activity appears. The loop stops with null at the
    // first context that is not a ContextWrapper.
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}
