package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel

/** Assiste ao vídeo. */
internal class WatchVideoAction(private val main: MainViewModel, private val v: Video) : () -> Unit {
    override fun invoke() {
        // v is fixed at construction, so every call watches that same video.
        main.watch(v)
    }
}
