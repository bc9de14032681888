package com.ixdadex.app.ui.watch

import androidx.compose.runtime.MutableState

import com.ixdadex.app.player.PlayerConnection

import kotlinx.coroutines.delay

/** Waits briefly, then boosts to 2x speed while holding on a VOD (cancellable by release). */
internal suspend fun speedBoostAfterDelay(conn: PlayerConnection, holdingSpeed: MutableState<Boolean>) {
    delay(500L)
    // Checked after the wait, so live streams never change speed. Only on-demand playback gets the
    // boost.
    if (!conn.state.value.live) {
        holdingSpeed.value = true
        conn.setSpeed(2f)
    }
}
