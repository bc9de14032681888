package com.ixdadex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixdadex.app.ui.MainViewModel

/** Remove o termo do histórico de busca e atualiza o estado do histórico. */
internal class RemoveSearchHistoryAction(
    private val main: MainViewModel,
    private val s: String,
    private val history: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // List minus drops only the first match of s. The state is then set from the prefs getter
        // rather than from the local result.
        main.prefs.setSearchHistory(history.value - s)
        history.value = main.prefs.getSearchHistory()
    }
}
