/*
 * Holds a view model and a video and, when invoked, passes that video to the view model's watch
 * method.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel

/** Assiste ao vídeo. */
internal class WatchVideoAction(  
    private val main: MainViewModel,
    private val v: Video,
) : () -> Unit {
    override fun invoke() {
        main.watch(v)
    }
}
