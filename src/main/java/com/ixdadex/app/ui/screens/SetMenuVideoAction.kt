/*
 * Opens the video's menu by setting main.menuVideo to v.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel

/** Abre o menu do vídeo. */
internal class SetMenuVideoAction(private val main: MainViewModel, private val v: Video) : () -> Unit {
    override fun invoke() {
        main.menuVideo.value = v
    }
}
