package com.ixdadex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.ixdadex.app.ui.MainViewModel

internal class ShortsDisposer(private val main: MainViewModel) : DisposableEffectResult {
    /**
     * Runs when the effect's keys change as well as when Shorts leaves composition.
     */
    override fun dispose() {
        // Sai do Shorts = para o player.
        main.shortsActive.value = false  // a camada persistente some
        main.player.stop()
        main.player.setRepeatOne(false)    // repetir-1 nao vaza pro resto
    }
}
