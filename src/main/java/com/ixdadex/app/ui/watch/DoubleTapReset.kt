package com.ixdadex.app.ui.watch

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal suspend fun resetDoubleTap(
    doubleTap: MutableIntState,
    doubleTapCount: MutableIntState
) {
    // Clears the double-tap indicator and count after a short pause.
    delay(700)
    // Indicator and count are reset together so they never disagree.
    doubleTap.intValue = 0
    doubleTapCount.intValue = 0
}
