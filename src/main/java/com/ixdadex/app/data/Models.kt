/*
 * Formats counts, view totals, subscriber totals and elapsed time as Brazilian Portuguese text;
 * view and subscriber text build on compactCount, and negative counts yield empty text.
 */
package com.ixdadex.app.data

import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.util.Locale

private val ptBR = Locale("pt", "BR")

/** "1,2 mi" / "15,6 mil" tipo YouTube, em pt-BR. */
fun compactCount(n: Long): String {
    // Negative counts, such as -1 for unknown, render as empty text.
    if (n < 0) return ""
    if (n < 1_000) return n.toString()
    fun one(v: Double): String {
        // até 99 mostra 1 casa; 100+ ou valor quase inteiro arredonda
        return if (v >= 100 || v % 1.0 < 0.05 || v % 1.0 >= 0.95) String.format(ptBR, "%.0f", v)
        else String.format(ptBR, "%.1f", v)
    }
    // Example: 15_640 gives 15.64, whose fraction 0.64 keeps one decimal as "15,6 mil"; 1_000_000
    // gives 1.0, near-integer, so "1 mi".
    return when {
        // From 999.500 on, the count rounds to the next unit: "1 mi", not "1000 mil".
        n < 999_500 -> one(n / 1_000.0) + " mil"
        n < 999_500_000 -> one(n / 1_000_000.0) + " mi"
        else -> one(n / 1_000_000_000.0) + " bi"
    }
}

/** "123 mil visualizações" / "1 visualização" */
fun viewsText(n: Long, live: Boolean = false): String {
    if (n < 0) return ""
    val c = compactCount(n)
    return when {
        live -> "$c assistindo"
        n == 1L -> "1 visualização"
        else -> "$c visualizações"
    }
}

fun fullCount(n: Long): String = NumberFormat.getIntegerInstance(ptBR).format(n)

/** "há 2 horas" / "há 3 dias" / agora */
fun agoText(at: Long?, fallback: String?): String {
    // Null or non-positive timestamps fall back to the given text, or empty text if that is null.
    if (at == null || at <= 0) return fallback.orEmpty()
    // Future timestamps clamp to zero seconds, so they read as "agora".
    val secs = Duration.between(Instant.ofEpochMilli(at), Instant.now()).seconds.coerceAtLeast(0)
    fun part(v: Long, singular: String, plural: String) = "há $v ${if (v != 1L) plural else singular}"
    return when {
        secs < 60 -> "agora"
        secs < 3_600 -> part(secs / 60, "minuto", "minutos")
        secs < 86_400 -> part(secs / 3_600, "hora", "horas")
        secs < 86_400 * 7 -> part(secs / 86_400, "dia", "dias")
        secs < 86_400 * 30 -> part(secs / (86_400 * 7), "semana", "semanas")
        // Months and years use fixed 30 and 365 day lengths; 45 days reads as "há 1 mês".
        secs < 86_400 * 365 -> part(secs / (86_400 * 30), "mês", "meses")
        else -> part(secs / (86_400 * 365), "ano", "anos")
    }
}

fun subsText(n: Long): String {
    if (n < 0) return ""
    return compactCount(n) + if (n == 1L) " inscrito" else " inscritos"
}
