/*
 * Hides the software keyboard when one is present, then starts a search for the stored term s.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.ui.platform.SoftwareKeyboardController

/** Fecha o teclado e dispara a busca. */
internal class HideKeyboardAndSearchAction(
    private val keyboard: SoftwareKeyboardController?,
    private val vm: SearchViewModel,
    private val s: String,
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        vm.search(s)
    }
}
