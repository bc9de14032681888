package com.ixdadex.app

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NxApp : Application() {

    lateinit var graph: Graph
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first so the companion getters work from here on; reading them before onCreate
        // throws.
        instance = this
        graph = Graph(this)
        Notifications.createChannels(this)

        // Prepara e atualiza o motor de extração.
        // Tudo em IO e nunca derruba o app: falhas são engolidas.
        graph.appScope.launch(Dispatchers.IO) {
            // Separate runCatching blocks, so the update check runs even if ensureReady fails.
            runCatching { graph.ytdlp.ensureReady() }
            runCatching { graph.ytdlp.updateIfStale(graph.prefs) }
        }

        // Recupera downloads interrompidos.
        graph.appScope.launch(Dispatchers.IO) {
            runCatching { graph.downloads.recover() }
        }
    }

    companion object {
        lateinit var instance: NxApp
            private set
        val graph: Graph get() = instance.graph
    }
}
