package com.ixdadex.app.data

/**
 * Projeta o Estado da atualização no aviso a mostrar; null quando não há aviso.
 */
fun avisoAtualizacao(e: AppUpdate.Estado): AvisoAtualizacao? = when (e) {
    is AppUpdate.Estado.Disponivel -> AvisoAtualizacao(
        "Atualização ${e.v.nome} disponível",
        e.v.novidades.firstOrNull() ?: "Toque pra baixar e instalar por cima",
        "Atualizar",
    )
    is AppUpdate.Estado.Baixando -> AvisoAtualizacao(
        "Baixando a ${e.v.nome}... ${(e.progresso * 100).toInt()}%",
        "Pode continuar usando o app",
        null,
        e.progresso,
    )
    is AppUpdate.Estado.Pronta -> AvisoAtualizacao(
        "Versão ${e.v.nome} pronta",
        "Toque pra instalar. Suas inscrições, listas e downloads continuam.",
        "Instalar",
    )
    is AppUpdate.Estado.Falhou -> e.v?.let {
        // A failure with no known version gives no notice; with one, its reason becomes the text
        // and the action offers a retry.
        AvisoAtualizacao("Atualização ${it.nome}", e.motivo, "Tentar")
    }
    else -> null
}
