/*
 * Packages the inputs for drawing seek bar markers as a (DrawScope) -> Unit that can be handed to
 * any draw callback. Invoking it forwards the captured values, plus the scope it receives, to
 * drawSkipMarkers.
 */
package com.ixdadex.app.ui.watch

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.ixdadex.app.data.Chapter
import com.ixdadex.app.data.Segment

internal class SeekBarMarkersDraw(
    private val enabled: Boolean,
    private val startTime: Long,
    private val segments: List<Segment>,
    private val duration: Long,
    private val chapters: List<Chapter>,
    private val progress: MutableFloatState,
    private val buffered: MutableFloatState,
    private val drawOffset: Long
) : (DrawScope) -> Unit {
    /**
     * progress and buffered are mutable state holders passed on as they are, so their contents can
     * differ between two invocations of the same instance.
     */
    override operator fun invoke(drawScope: DrawScope) {
        drawSkipMarkers(
            enabled = enabled,
            startTime = startTime,
            segments = segments,
            duration = duration,
            chapters = chapters,
            progress = progress,
            buffered = buffered,
            drawOffset = drawOffset,
            drawScope = drawScope
        )
    }
}
