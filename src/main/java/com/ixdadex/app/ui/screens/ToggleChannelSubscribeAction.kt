/*
 * Subscribes to or unsubscribes from the clicked row's channel through main.toggleSubscribe.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.FeedItem
import com.ixdadex.app.ui.MainViewModel

/** Inscreve/desinscreve no canal da linha clicada. */
internal class ToggleChannelSubscribeAction(private val main: MainViewModel, private val r: FeedItem) : () -> Unit {
    override fun invoke() {
        // Requires r to be a FeedItem.C, or the cast throws.
        main.toggleSubscribe((r as FeedItem.C).channel)
    }
}
