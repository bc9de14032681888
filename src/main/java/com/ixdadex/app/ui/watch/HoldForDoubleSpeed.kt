/*
 * Records the speed at press time, runs the delayed 2x boost alongside, and on release cancels it
 * and restores the recorded speed.
 */
package com.ixdadex.app.ui.watch

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

import com.ixdadex.app.player.PlayerConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hold-for-2x gesture: briefly hold to boost VOD speed, release restores it. */
internal suspend fun PressGestureScope.holdForDoubleSpeed(
    conn: PlayerConnection,
    scope: CoroutineScope,
    holdingSpeed: MutableState<Boolean>,
) {
    val normalSpeed = conn.state.value.speed
    val boost = scope.launch { speedBoostAfterDelay(conn, holdingSpeed) }
    tryAwaitRelease()
    boost.cancel()
    // The flag is only true once the boost has fired, so a short tap leaves speed untouched.
    if (holdingSpeed.value) {
        holdingSpeed.value = false
        conn.setSpeed(normalSpeed)
    }
}
