package com.ixdadex.app.ui.watch

import android.view.SurfaceView
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.requiredSize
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/**
 * A imagem do player numa SurfaceView. [fill] cobre a área toda cortando as bordas (Shorts, zoom);
 * senão o vídeo cabe inteiro. [playing] mantém a tela acesa.
 */
@Composable
fun VideoSurface(player: Player?, fill: Boolean, modifier: Modifier = Modifier, playing: Boolean = false) {
    var aspect by remember { mutableFloatStateOf(0f) }
    var view by remember { mutableStateOf<SurfaceView?>(null) }
    DisposableEffect(player, view) {
        val v = view
        fun aspectOf(s: VideoSize) = if (s.width > 0 && s.height > 0) s.width * s.pixelWidthHeightRatio / s.height else 0f
        val l = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) { aspect = aspectOf(videoSize) }
        }
        player?.let { p ->
            aspect = aspectOf(p.videoSize)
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
        val box = if (bounded) maxWidth / maxHeight else a
        // Mais largo que a caixa: cabe pela largura (ou, em fill, cobre pela altura).
        val byWidth = (a > box) != fill
        val size = when {
            a <= 0f -> Modifier.requiredSize(maxWidth, if (bounded) maxHeight else maxWidth * 9f / 16f)
            byWidth || !bounded -> Modifier.requiredSize(maxWidth, maxWidth / a)
            else -> Modifier.requiredSize(maxHeight * a, maxHeight)
        }
        AndroidView(
            factory = { SurfaceView(it).also { s -> view = s } },
            modifier = size,
            update = { it.keepScreenOn = playing },
        )
    }
}
