/*
 * Publishes each skip event's segment to shared state for display and clears it five seconds
 * later.
 */
package com.ixdadex.app.ui.watch

import androidx.compose.runtime.MutableState
import com.ixdadex.app.data.Segment
import com.ixdadex.app.player.SkipEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class SkipEventCollector(
    private val skipped: MutableState<Segment?>
) : FlowCollector<SkipEvent> {
    override suspend fun emit(value: SkipEvent) {
        skipped.value = value.segment
        delay(5000)
        // Clears only if the state still holds this segment, so a value written elsewhere
        // meanwhile is kept.
        if (skipped.value == value.segment) skipped.value = null
    }
}
