package com.ixdadex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixdadex.app.data.Prefs
import com.ixdadex.app.ui.MainViewModel

private suspend fun updateYtdlp(main: MainViewModel, prefs: Prefs, updating: MutableState<Boolean>) {
    // Only the exact string "nightly" passes true; any other channel value passes false.
    val r = runCatching { main.graph.ytdlp.update(prefs.updateChannel == "nightly") }
    r.onSuccess { prefs.lastYtdlpUpdate = System.currentTimeMillis() }
    // Reset on both success and failure, before the toast.
    updating.setValue(false)
    main.toast(r.fold({ it }, { "Não deu pra atualizar: ${it.message}" }))
}
