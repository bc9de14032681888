package com.ixdadex.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Estado da conexão: se há internet agora e se ela é Wi-Fi ou cabo. */
class Network(context: Context) {
    private val app = context.applicationContext
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private val _online = MutableStateFlow(cm.activeNetwork != null)
    val online: StateFlow<Boolean> = _online

    init {
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) { _online.value = true }
            override fun onLost(network: android.net.Network) { _online.value = false }
        })
    }

    /** Wi-Fi ou cabo: a qualidade de Wi-Fi vale só nessas redes. */
    fun isOnWifi(): Boolean = app.isOnWifi()
}

/** Wi-Fi ou cabo: o download automático só acontece nessas redes. */
fun Context.isOnWifi(): Boolean {
    val cm = getSystemService(ConnectivityManager::class.java)
    // With no active network this returns false, so nothing is downloaded automatically.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
}
