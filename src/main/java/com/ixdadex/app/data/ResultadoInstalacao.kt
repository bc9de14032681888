/*
 * Receives the package installer's status broadcast and forwards it to the update state in
 * NxApp.graph.update. A pending user action publishes the system's confirmation intent to
 * `confirmacao`; success does nothing here; cancellation and every other status report a message
 * through instalacaoFalhou.
 */
package com.ixdadex.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.ixdadex.app.NxApp

/**
 * O que o instalador de pacotes responde depois de pedir uma instalação.
 */
class ResultadoInstalacao : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it reaches the else branch and
        // reports the generic message.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // A confirmação pedida pelo próprio Android.
                val confirmacao = if (Build.VERSION.SDK_INT >= 33) {
                    // From API 33 the typed overload is used. If the confirmation intent is null,
                    // the receiver returns without publishing anything.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                } ?: return
                NxApp.graph.update.confirmacao.value = confirmacao
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                NxApp.graph.update.instalacaoFalhou("Instalação cancelada")
            else -> NxApp.graph.update.instalacaoFalhou(
                "O Android não instalou: " +
                    (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "erro desconhecido"),
            )
        }
    }
}
