/*
 * Wraps a fixed set of progress bar arguments in an object that is itself a composable lambda.
 * Invoking it renders PlayerProgressBar with exactly those captured values.
 */
package com.ixdadex.app.ui.watch

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ixdadex.app.data.Chapter
import com.ixdadex.app.data.Segment

internal class PlayerProgressBarRecompose(
    private val trackColor: Color,
    private val progressColor: Color,
    private val thumbColor: Color,
    private val segments: List<Segment>,
    private val chapters: List<Chapter>,
    private val enabled: Boolean,
    private val onSeek: (Long) -> Unit,
    private val onSkip: (Segment?) -> Unit,
    private val modifier: Modifier
) : @Composable () -> Unit {
    /**
     * Each call passes every captured value through unchanged. The instance keeps no state of its
     * own, so different arguments need a new instance.
     */
    @Composable
    override operator fun invoke() {
        PlayerProgressBar(
            trackColor = trackColor,
            progressColor = progressColor,
            thumbColor = thumbColor,
            segments = segments,
            chapters = chapters,
            enabled = enabled,
            onSeek = onSeek,
            onSkip = onSkip,
            modifier = modifier
        )
    }
}
