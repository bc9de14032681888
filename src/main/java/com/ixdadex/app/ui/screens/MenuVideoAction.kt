/*
 * Holds a view model and a video and, when invoked, sets that video as the view model's menu
 * video.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel

internal class MenuVideoAction(  
    private val main: MainViewModel,
    private val v: Video,
) : () -> Unit {
    override fun invoke() {
        main.menuVideo.value = v
    }
}
