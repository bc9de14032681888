package com.ixdadex.app.ui

/** Uma versão lançada, com o que mudou nela, para a tela de Novidades. */
data class Versao(val codigo: Int, val nome: String, val data: String, val itens: List<String>)
