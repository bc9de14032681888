/*
 * Holds the app's fixed dark palette as ARGB colors, plus one brush built from two of them.
 */
package com.ixdadex.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Paleta de cores do app. */
object Cores {
    /**
     * Every color here starts with alpha byte FF, so all of them are fully opaque.
     */
    val Fundo = Color(0xFF0A0A0C)
    val Superficie = Color(0xFF141417)
    val Superficie2 = Color(0xFF1E1E23)
    val Borda = Color(0xFF2C2C33)

    val Texto = Color(0xFFF4F4F6)
    val TextoFraco = Color(0xFFA2A2AD)
    val TextoApagado = Color(0xFF66666F)

    val Acento = Color(0xFFFF1F2D)
    val AcentoEscuro = Color(0xFFB80F1A)    // gradiente do acento
    val Prata = Color(0xFFD8DBE0)

    val Erro = Color(0xFFFF8A3D)
    val Ok = Color(0xFF4BD28F)
    val Patrocinio = Color(0xFF00D26A)

    /**
     * The gradient runs from Acento to AcentoEscuro along the drawn area's default diagonal, so
     * changing either color also changes this brush.
     */
    val GradienteAcento = Brush.linearGradient(listOf(Acento, AcentoEscuro))
}
