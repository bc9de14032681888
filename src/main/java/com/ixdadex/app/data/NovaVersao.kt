package com.ixdadex.app.data

/** O boletim `versao.json` do site de atualização: a versão nova e o APK dela. */
data class NovaVersao(
    val nome: String,
    val codigo: Int,
    val data: String,
    val novidades: List<String>,
    val apk: String,
    val sha256: String,
)
