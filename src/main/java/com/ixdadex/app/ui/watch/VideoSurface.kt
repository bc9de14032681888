/*
 * Shows a media3 Player's video in an AndroidView-hosted SurfaceView, sized from the video's
 * aspect ratio, with the current subtitle text overlaid at the bottom. A DisposableEffect keyed on
 * the player and the view attaches a listener that updates the aspect and cue text. It binds the
 * surface to the player and undoes both on dispose. BoxWithConstraints picks a fixed size from
 * that aspect, and clipToBounds trims whatever overflows.
 */
package com.ixdadex.app.ui.watch

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup

/**
 * A imagem do player numa SurfaceView. [fill] cobre a área toda cortando as bordas (Shorts, zoom);
 * senão o vídeo cabe inteiro. [playing] mantém a tela acesa. A legenda escolhida aparece embaixo.
 */
@Composable
fun VideoSurface(player: Player?, fill: Boolean, modifier: Modifier = Modifier, playing: Boolean = false) {
    // 0 means the aspect is still unknown.
    var aspect by remember { mutableFloatStateOf(0f) }
    var view by remember { mutableStateOf<SurfaceView?>(null) }
    var cues by remember { mutableStateOf("") }
    // view is null on the first composition. The factory then sets it, which reruns this effect to
    // bind the surface. The dispose of the previous run removes the listener and unbinds first.
    DisposableEffect(player, view) {
        val v = view
        // Applies the pixel aspect ratio to the width. For example, 1920x1080 at ratio 1 gives
        // about 1.778. A zero width or height gives 0.
        fun aspectOf(s: VideoSize) = if (s.width > 0 && s.height > 0) s.width * s.pixelWidthHeightRatio / s.height else 0f
        fun textOf(g: CueGroup) = g.cues.mapNotNull { it.text }.joinToString("\n")
        val l = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) { aspect = aspectOf(videoSize) }
            override fun onCues(cueGroup: CueGroup) { cues = textOf(cueGroup) }
        }
        // Seeds both values from the player right away, since the listener only fires on later
        // changes.
        player?.let { p ->
            aspect = aspectOf(p.videoSize)
            cues = textOf(p.currentCues)
            p.addListener(l)
            if (v != null) p.setVideoSurfaceView(v)
        }
        onDispose {
            player?.removeListener(l)
            if (v != null) player?.clearVideoSurfaceView(v)
        }
    }
    BoxWithConstraints(modifier.clipToBounds(), contentAlignment = Alignment.Center) {
        val a = aspect
        val bounded = maxHeight != Dp.Infinity && maxHeight.value > 0f
        // An unbounded height uses the video's own aspect as the box ratio, so a > box is false
        // there.
        val box = if (bounded) maxWidth / maxHeight else a
        // Mais largo que a caixa: cabe pela largura (ou, em fill, cobre pela altura).
        val byWidth = (a > box) != fill
        val size = when {
            // An unknown aspect fills the box, or uses a 16:9 height from the width when the
            // height is unbounded.
            a <= 0f -> Modifier.requiredSize(maxWidth, if (bounded) maxHeight else maxWidth * 9f / 16f)
            // requiredSize ignores the incoming constraints, so the surface can be larger than the
            // box; clipToBounds cuts the overflow.
            byWidth || !bounded -> Modifier.requiredSize(maxWidth, maxWidth / a)
            else -> Modifier.requiredSize(maxHeight * a, maxHeight)
        }
        // update runs on each recomposition, so the screen stays awake only while playing is true.
        AndroidView(
            factory = { SurfaceView(it).also { s -> view = s } },
            modifier = size,
            update = { it.keepScreenOn = playing },
        )
        if (cues.isNotEmpty()) Text(
            cues, color = Color.White, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
                .background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}
