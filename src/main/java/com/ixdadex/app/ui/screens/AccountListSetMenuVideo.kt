/*
 * Callback that stores its video in the view model's menuVideo state when invoked.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel

internal class AccountListSetMenuVideo(private val main: MainViewModel, private val video: Video) : () -> Unit {
    override fun invoke() { main.menuVideo.value = video }
}
