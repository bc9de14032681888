/*
 * Checks for an app update and toasts only when the result says it is current.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.AppUpdate
import com.ixdadex.app.ui.MainViewModel

private suspend fun checkAppUpdate(update: AppUpdate, main: MainViewModel) {
    val est = update.verificar()
    if (est == AppUpdate.Estado.EmDia) main.toast("Tudo certo, já está atualizado")
}
