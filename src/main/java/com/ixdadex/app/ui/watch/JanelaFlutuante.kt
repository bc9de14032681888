/*
 * Renders a draggable floating mini-player over the screen, driven by the player state, player
 * instance, playback position and audio-only flows of MainViewModel. The window's size comes from
 * the video aspect ratio and the available space. Two Animatables hold its x and y position and
 * spring it to the left or right edge. The chosen side and height are stored in PosicaoJanela so
 * the window reopens in the same place. A tap shows an overlay of controls that hides itself after
 * three seconds of playback, a double tap or the expand button sets watchExpanded, and dropping
 * the window with its center past a screen edge calls closeWatch.
 */
package com.ixdadex.app.ui.watch

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.Thumb
import com.ixdadex.app.ui.theme.Cores
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Mini-player flutuante: janela deslocável que encaixa na lateral esquerda
 * ou direita da tela; arrastar o centro para fora da tela fecha a janela.
 */
@Composable
fun JanelaFlutuante(main: MainViewModel, bottomInset: Dp) {
    // Playback snapshot that supplies the aspect ratio, play and buffering flags, current
    // thumbnail and duration used below.
    val p by main.player.state.collectAsState()
    val exo by main.player.player.collectAsState()
    val pos by main.player.position.collectAsState()
    val audioOnly by main.audioOnly.collectAsState()
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // Whether the dimmed overlay of controls is visible; it is local state and starts hidden each
    // time the composable enters composition.
    var controles by remember { mutableStateOf(false) }

    // Keyed on both values, so any change to either one cancels and restarts the timer. While
    // paused the controls stay up. When playback starts with the controls shown, they hide three
    // seconds later.
    LaunchedEffect(controles, p.isPlaying) {
        if (controles && p.isPlaying) { delay(3000); controles = false }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // ── geometria ───────────────────────────────────────────────────────
        val aspect = p.aspect.takeIf { it > 0f }?.coerceIn(0.56f, 1.9f) ?: (16f / 9f)
        // The aspect above is width over height, clamped to 0.56..1.9, with 16:9 used when the
        // value is not positive; below 1 the video is portrait.
        val vertical = aspect < 1f
        // Example for a 400dp-wide screen: landscape gives 400 × 0.56 = 224dp wide (within
        // 190..340) and 224 / (16/9) = 126dp tall; portrait gives 136dp wide, and at aspect 0.56
        // about 243dp tall.
        val widthDp = (if (vertical) maxWidth * 0.34f else maxWidth * 0.56f)
            .coerceIn(if (vertical) 120.dp else 190.dp, if (vertical) 190.dp else 340.dp)
        val heightDp = widthDp / aspect
        val margin = 12.dp

        val widthPx = with(density) { widthDp.toPx() }
        val heightPx = with(density) { heightDp.toPx() }
        val screenWPx = with(density) { maxWidth.toPx() }
        val screenHPx = with(density) { maxHeight.toPx() }
        val marginPx = with(density) { margin.toPx() }
        val bottomPx = with(density) { bottomInset.toPx() }
        // The top limit is the status bar height plus the margin, so the window is never dragged
        // under the status bar.
        val topPx = with(density) {
            WindowInsets.statusBars.getTop(this).toFloat()
        } + marginPx
        // This is the lowest allowed y, above the bottom inset and margin. It is floored at topPx
        // so that the range topPx..baseY is never empty; coerceIn throws on an empty range.
        val baseY = (screenHPx - bottomPx - marginPx - heightPx).coerceAtLeast(topPx)

        // These are the two snap targets for x: the left margin, or the right edge minus the
        // window width and margin.
        val leftX = marginPx
        val rightX = screenWPx - widthPx - marginPx

        // ── posição animada (encaixe com mola entre os dois lados) — a última
        // posição fica salva no singleton para reabrir do mesmo lugar.
        val x = remember { Animatable(if (PosicaoJanela.direita) rightX else leftX) }
        // NaN in PosicaoJanela.y means no height has been saved yet, so the window starts at the
        // bottom. A saved height is clamped into the current range.
        val y = remember {
            Animatable(
                if (PosicaoJanela.y.isNaN()) baseY else PosicaoJanela.y.coerceIn(topPx, baseY)
            )
        }
        // reposiciona quando a geometria muda
        LaunchedEffect(widthPx, heightPx, baseY, screenWPx) {
            // The Animatables keep their first values across recompositions. When the size or
            // screen changes, for example on rotation or a new aspect, this re-snaps x to the
            // saved side and clamps y to the new limits.
            x.snapTo(if (PosicaoJanela.direita) rightX else leftX)
            y.snapTo(y.value.coerceIn(topPx, baseY))
        }

        // The offset lambda reads the animated values at placement, so moving the window needs no
        // recomposition.
        Box(
            Modifier
                .offset { IntOffset(x.value.roundToInt(), y.value.roundToInt()) }
                .size(widthDp, heightDp)
                .shadow(12.dp, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black)
        ) {
            // In audio-only mode the current item's thumbnail fills the window instead of the
            // video.
            if (audioOnly) {
                Thumb(p.current?.thumb, Modifier.fillMaxSize(), shape = RoundedCornerShape(0.dp))
            } else {
                VideoSurface(exo, false, Modifier.fillMaxSize(), p.isPlaying)
            }

            // camada de gestos: toque = controles, duplo-toque = expandir,
            // arraste = move (ejeta ao passar dos limites)
            Box(
                Modifier.fillMaxSize()
                    .pointerInput(Unit) {
                        // A single tap toggles the overlay; a double tap asks for the expanded
                        // view.
                        detectTapGestures(
                            onTap = { controles = !controles },
                            onDoubleTap = { main.watchExpanded.value = true },
                        )
                    }
                    .pointerInput(baseY, screenWPx, widthPx) {
                        // These keys restart the detector when the geometry changes, so the
                        // handlers use fresh limits. During a drag x is left unbounded so the
                        // window can be pulled off-screen, while y stays clamped.
                        detectDragGestures(
                            onDrag = { change, drag ->
                                change.consume()
                                scope.launch { x.snapTo(x.value + drag.x) }
                                scope.launch {
                                    y.snapTo((y.value + drag.y).coerceIn(topPx, baseY))
                                }
                            },
                            onDragEnd = {
                                val centroX = x.value + widthPx / 2f
                                if (centroX < 0 || centroX > screenWPx) {
                                    // ejetar: fecha a janela
                                    main.closeWatch()
                                } else {
                                    // The side is picked by the window's center. With a 1080px
                                    // screen and a 600px window, x = 300 gives a center of 600,
                                    // which is past 540, so the window goes right. With x = 800
                                    // the center is 1100, which is past 1080, so the branch above
                                    // closes the window instead.
                                    PosicaoJanela.direita = centroX > screenWPx / 2f
                                    // Stores the dropped height so the next opening restores it.
                                    PosicaoJanela.y = y.value
                                    scope.launch {
                                        // Springs x to the chosen edge; y stays where it was
                                        // dropped.
                                        x.animateTo(
                                            if (PosicaoJanela.direita) rightX else leftX,
                                            spring(),
                                        )
                                    }
                                }
                            },
                        )
                    }
            )

            // controles mínimos sobreescurecidos
            AnimatedVisibility(
                visible = controles, Modifier.fillMaxSize(),
                enter = fadeIn(), exit = fadeOut(),
            ) {
                // A 45% black scrim keeps the white icons readable over the video.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))) {
                    IconButton(
                        onClick = main::closeWatch,
                        Modifier.align(Alignment.TopStart),
                    ) { Icon(Icons.Rounded.Close, "Fechar", tint = Color.White) }
                    IconButton(
                        onClick = { main.watchExpanded.value = true },
                        Modifier.align(Alignment.TopEnd),
                    ) { Icon(Icons.Rounded.Fullscreen, "Expandir", tint = Color.White) }
                    // Setting controles to true keeps the overlay open. The change in isPlaying
                    // then restarts the hide timer, so after pressing play the overlay fades three
                    // seconds later.
                    IconButton(
                        onClick = { main.player.toggle(); controles = true },
                        Modifier.align(Alignment.Center).size(52.dp),
                    ) {
                        // While buffering, a spinner replaces the play/pause icon.
                        if (p.isBuffering) CircularProgressIndicator(
                            Modifier.size(26.dp), color = Color.White, strokeWidth = 2.dp
                        ) else Icon(
                            if (p.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            "Tocar/pausar", tint = Color.White, modifier = Modifier.size(38.dp),
                        )
                    }
                }
            }

            // progresso fininho na base
            if (p.durationMs > 0) {
                // The bar is drawn only for a positive duration, which also avoids dividing by
                // zero below.
                Box(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .height(3.dp).background(Color.White.copy(alpha = 0.25f))
                ) {
                    // The fill fraction is position over duration, clamped to 0..1. For example,
                    // 30000 / 120000 fills a quarter of the width.
                    Box(
                        Modifier.fillMaxWidth(
                            (pos.toFloat() / p.durationMs).coerceIn(0f, 1f)
                        ).height(3.dp).background(Cores.Acento)
                    )
                }
            }
        }
    }
}
