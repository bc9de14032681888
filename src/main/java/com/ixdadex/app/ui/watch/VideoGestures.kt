/*
 * Turns one touch sequence on the video, from the first finger down to the last finger up, into
 * zoom, brightness, volume or player-mode changes. The sequence is classified once, as a pinch or
 * a drag. Brightness and volume change live while the finger moves. Zoom and swipe actions apply
 * only after release.
 */
package com.ixdadex.app.ui.watch

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrightnessMedium
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.ixdadex.app.ui.MainViewModel
import kotlin.math.abs
import kotlin.math.roundToInt

/** Handles one pointer gesture: two fingers pinch to toggle zoom; a clearly
 *  vertical drag changes brightness (left half) or volume (right half) in
 *  fullscreen, and outside fullscreen a swipe down minimizes and a swipe up
 *  enters fullscreen. */
internal suspend fun AwaitPointerEventScope.handleVideoGestures(
    fullscreen: Boolean,
    gesturesOn: Boolean,
    audio: AudioManager,
    maxVol: Int,
    main: MainViewModel,
    context: Context,
    density: Density,
    onMinimize: () -> Unit,
    onFullscreen: (Boolean) -> Unit,
    volLevel: MutableFloatState,
    bright: MutableFloatState,
    gesture: MutableState<Pair<ImageVector, String>?>,
    zoom: MutableState<Boolean>
) {
    // requireUnconsumed = false lets the gesture start even if another handler already consumed
    // the down event.
    val firstDown = awaitFirstDown(requireUnconsumed = false)
    // The start position alone picks brightness or volume, so crossing the middle mid-drag does
    // not switch between them.
    val downX = firstDown.position.x
    // Combined level: music volume scaled to 0..1 plus the effect boost. For example, volume 10 of
    // 15 with no boost gives about 0.67.
    fun boostNow(): Float = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVol +
            main.graph.effects.boost.value
    // Seeds both levels before any drag so that changes are relative. A negative window
    // brightness, the system-default marker, falls back to 0.5.
    if (fullscreen && gesturesOn) {
        volLevel.floatValue = boostNow()
        bright.floatValue = context.findActivity()?.window?.attributes?.screenBrightness
            ?.takeIf { it >= 0f } ?: 0.5f
    }
    var totalY = 0f
    var totalX = 0f
    // Once set, decided never changes back, so a pinch cannot turn into a drag or the reverse.
    var decided = 0 // 0 undecided, 1 vertical drag, 2 pinch
    var zoomFactor = 1f
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        // A second finger only starts a pinch while the gesture is undecided. During a vertical
        // drag, extra fingers fall through to the drag branch.
        if (pressed >= 2 && decided != 1) {
            decided = 2
            // calculateZoom gives this event's scale change, so multiplying the values gives the
            // total scale since the gesture began.
            zoomFactor *= event.calculateZoom()
            event.changes.forEach { it.consume() }
        } else if (decided != 2) {
            val change = event.changes.first()
            val delta = change.positionChange()
            totalY += delta.y
            totalX += delta.x
            // The drag must pass touch slop and be at least 1.5 times as vertical as horizontal.
            // Totals (3, 20) qualify, but (15, 20) do not, since 20 < 22.5.
            if (decided == 0 && abs(totalY) > viewConfiguration.touchSlop &&
                abs(totalY) > abs(totalX) * 1.5f
            ) decided = 1
            if (decided == 1) {
                change.consume()
                if (fullscreen && gesturesOn) {
                    // up = more, across ~85% of the screen height
                    val frac = -delta.y / (size.height * 0.85f)
                    if (downX < size.width / 2) {
                        bright.floatValue = (bright.floatValue + frac).coerceIn(0.01f, 1f)
                        context.findActivity()?.window?.let { w ->
                            val a = w.attributes
                            a.screenBrightness = bright.floatValue
                            w.attributes = a
                        }
                        gesture.value = Icons.Rounded.BrightnessMedium to
                                "${(bright.floatValue * 100).roundToInt()}%"
                    } else {
                        // Range 0..2: up to 1 sets the system volume, and the excess becomes
                        // boost. For example, 1.3 means full volume plus a boost of 0.3.
                        volLevel.floatValue = (volLevel.floatValue + frac).coerceIn(0f, 2f)
                        val base = volLevel.floatValue.coerceAtMost(1f)
                        audio.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            (base * maxVol).roundToInt(), 0
                        )
                        main.graph.effects.setBoost((volLevel.floatValue - 1f).coerceAtLeast(0f))
                        gesture.value = Icons.Rounded.VolumeUp to
                                "${(volLevel.floatValue * 100).roundToInt()}%"
                    }
                }
            }
        }
        if (event.changes.none { it.pressed }) break
    }
    // Scales between 0.92 and 1.08 leave zoom unchanged.
    if (decided == 2) {
        if (zoomFactor > 1.08f) zoom.value = true
        else if (zoomFactor < 0.92f) zoom.value = false
    }
    if (decided == 1) {
        gesture.value = null
        // Outside fullscreen, the net vertical travel must exceed 60dp. Positive y (down)
        // minimizes, and negative y enters fullscreen.
        if (!fullscreen) {
            val threshPx = with(density) { 60.dp.toPx() }
            if (totalY > threshPx) onMinimize()
            else if (totalY < -threshPx) onFullscreen(true)
        }
    }
}
