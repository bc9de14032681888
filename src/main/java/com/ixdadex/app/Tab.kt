package com.ixdadex.app

import androidx.compose.ui.graphics.vector.ImageVector

/** Uma aba: rota, rótulo e ícones (normal e selecionado). */
internal data class Tab(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val iconOn: ImageVector,
)
