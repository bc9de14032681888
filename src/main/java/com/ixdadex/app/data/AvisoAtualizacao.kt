package com.ixdadex.app.data

/** Aviso de atualização: mensagem, ação opcional e progresso do download. */
data class AvisoAtualizacao(
    val titulo: String,
    val texto: String,
    val acao: String?,
    val progresso: Float? = null,
)
