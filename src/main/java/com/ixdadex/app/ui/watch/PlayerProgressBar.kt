/*
 * Draws the player's seek bar on a Canvas and turns taps and horizontal drags into seeks.
 * Position, duration and the ExoPlayer instance come from the shared player connection's flows.
 * Each composition computes the played and buffered fractions and copies them, clamped to 0..1,
 * into two remembered float states. The draw lambda and the marker drawer both read those states.
 * drawSkipMarkers maps millisecond times onto the same padded track, drawing segment spans and
 * chapter cuts, and shades each cut by comparing its place with those two fractions.
 */
package com.ixdadex.app.ui.watch

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.ixdadex.app.NxApp
import com.ixdadex.app.data.Chapter
import com.ixdadex.app.data.Segment
import com.ixdadex.app.ui.theme.Cores

/**
 * Barra de progresso do player: trilho, buffer, progresso e bolinha; marcas dos trechos do
 * SponsorBlock e dos capítulos. Toque ou arraste escolhe o ponto: [onSeek] recebe os ms e
 * [onSkip] o trecho marcado em que ele caiu (ou null).
 */
@Composable
fun PlayerProgressBar(
    trackColor: Color,
    progressColor: Color,
    thumbColor: Color,
    segments: List<Segment>,
    chapters: List<Chapter>,
    enabled: Boolean,
    onSeek: (Long) -> Unit,
    onSkip: (Segment?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val conn = NxApp.graph.player
    val state by conn.state.collectAsState()
    val pos by conn.position.collectAsState()
    val player by conn.player.collectAsState()
    val duration = state.durationMs
    // Remembered states read inside the draw phase. They also reach the marker drawer, which needs
    // the played and buffered fractions to shade chapter cuts.
    val progress = remember { mutableFloatStateOf(0f) }
    val buffered = remember { mutableFloatStateOf(0f) }
    // Holds the finger's fraction while a drag is in progress, or null otherwise. While it is set,
    // the bar follows the finger instead of the playback position.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // With an unknown or zero duration the fraction is 0, which avoids dividing by zero. For
    // example, pos 150000 out of duration 600000 gives 0.25.
    val frac = dragging ?: if (duration > 0) pos.toFloat() / duration else 0f
    val buf = if (duration > 0) (player?.bufferedPosition ?: 0L).toFloat() / duration else 0f
    // SideEffect writes after each successful composition, so the draw code always sees the latest
    // clamped values.
    SideEffect {
        progress.floatValue = frac.coerceIn(0f, 1f)
        buffered.floatValue = buf.coerceIn(0f, 1f)
    }
    // Converts a fraction to milliseconds and reports both the seek and the segment it landed in.
    // For example, with duration 600000, f 0.25 gives 150000. If a segment spans 140000 until
    // 160000, that segment is passed to onSkip; otherwise onSkip gets null. The end is exclusive,
    // so landing exactly on endMs is outside the segment.
    fun seek(f: Float) {
        val ms = (f.coerceIn(0f, 1f) * duration).toLong()
        onSeek(ms)
        onSkip(segments.firstOrNull { ms in it.startMs until it.endMs })
    }
    // The 8 dp side margin in pixels. It keeps the thumb and round caps inside the canvas, and
    // every x to fraction conversion subtracts it.
    val pad = with(LocalDensity.current) { 8.dp.toPx() }
    Canvas(
        modifier.fillMaxWidth().height(24.dp)
            .pointerInput(enabled, duration) {
                // The keys restart this block when enabled or duration change. When disabled or
                // the duration is unknown, it returns without installing a detector, so the bar
                // ignores touches.
                if (!enabled || duration <= 0) return@pointerInput
                // Maps the tap to a fraction of the padded track. For example, with width 400 px
                // and pad 24 px, a tap at x 200 gives 176 / 352 = 0.5. Taps in the margins fall
                // outside 0..1 and are clamped inside seek.
                detectTapGestures { seek((it.x - pad) / (size.width - 2 * pad)) }
            }
            .pointerInput(enabled, duration) {
                if (!enabled || duration <= 0) return@pointerInput
                // Dragging only moves the preview fraction. The seek happens once, at drag end,
                // with the last fraction; a cancelled drag seeks nowhere.
                detectHorizontalDragGestures(
                    onDragStart = { dragging = ((it.x - pad) / (size.width - 2 * pad)).coerceIn(0f, 1f) },
                    onDragEnd = { dragging?.let(::seek); dragging = null },
                    onDragCancel = { dragging = null },
                ) { change, _ -> dragging = ((change.position.x - pad) / (size.width - 2 * pad)).coerceIn(0f, 1f) }
            },
    ) {
        val y = size.height / 2
        val w = size.width - 2 * pad
        val stroke = 3.dp.toPx()
        drawLine(trackColor, Offset(pad, y), Offset(pad + w, y), stroke, StrokeCap.Round)
        drawLine(trackColor.copy(alpha = 0.6f), Offset(pad, y), Offset(pad + w * buffered.floatValue, y), stroke, StrokeCap.Round)
        // Markers are painted after the buffer line and before the progress line, so the played
        // part covers them. The pad is passed as a truncated whole pixel value.
        SeekBarMarkersDraw(enabled, 0L, segments, duration, chapters, progress, buffered, pad.toLong())(this)
        drawLine(progressColor, Offset(pad, y), Offset(pad + w * progress.floatValue, y), stroke, StrokeCap.Round)
        // The thumb grows from 6 dp to 8 dp while dragging and is hidden when the bar is disabled.
        if (enabled) drawCircle(thumbColor, (if (dragging != null) 8.dp else 6.dp).toPx(), Offset(pad + w * progress.floatValue, y))
    }
}

/**
 * Pinta sobre o trilho os trechos marcados (cor do SponsorBlock) e um corte em cada início de
 * capítulo. Tempos em ms a partir de [startTime]; [drawOffset] é a margem lateral em px.
 */
internal fun drawSkipMarkers(
    enabled: Boolean,
    startTime: Long,
    segments: List<Segment>,
    duration: Long,
    chapters: List<Chapter>,
    progress: MutableFloatState,
    buffered: MutableFloatState,
    drawOffset: Long,
    drawScope: DrawScope,
) = with(drawScope) {
    // Nothing is drawn until the duration is known, which also keeps x() from dividing by zero.
    if (duration <= 0) return@with
    val pad = drawOffset.toFloat()
    val w = size.width - 2 * pad
    val y = size.height / 2
    // Maps a time to a pixel x, relative to startTime and clamped to the track. For example, with
    // pad 24, w 352, duration 600000 and startTime 0, ms 300000 gives 24 + 176 = 200.
    fun x(ms: Long) = pad + w * ((ms - startTime).toFloat() / duration).coerceIn(0f, 1f)
    val stroke = 3.dp.toPx()
    // Segment spans are drawn only when the bar is enabled, while chapter cuts are drawn either
    // way.
    if (enabled) segments.forEach { s ->
        drawLine(Cores.Patrocinio, Offset(x(s.startMs), y), Offset(x(s.endMs), y), stroke)
    }
    // A chapter starting at 0 s would sit on the track's start, so it gets no cut. Chapter starts
    // are given in seconds and converted to ms here.
    chapters.filter { it.startSec > 0 }.forEach { c ->
        val cx = x(c.startSec * 1000L)
        // O corte fica da cor do que já foi tocado ou carregado naquele ponto.
        val past = (cx - pad) / w <= maxOf(progress.floatValue, buffered.floatValue)
        drawLine(if (past) Color.Black.copy(alpha = 0.7f) else Color.Black.copy(alpha = 0.4f),
            Offset(cx, y - stroke), Offset(cx, y + stroke), 2.dp.toPx())
    }
}
