/*
 * Maps taps on a pointer input to rating the video or toggling the shared player.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel

internal suspend fun PointerInputScope.detectShortTaps(
    main: MainViewModel,
    video: Video,
) {
    // With onDoubleTap set, onTap fires only after the double-tap timeout passes.
    detectTapGestures(
        onDoubleTap = { main.rate(video.id, true) },        // toque duplo = like
        onTap = { main.player.toggle() },                   // toque = pausa/volta
    )
}
