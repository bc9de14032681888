package com.ixdadex.app.data

/** Um trecho com categoria do SponsorBlock. Tempos em milissegundos. */
data class Segment(val startMs: Long, val endMs: Long, val category: String) {
    /**
     * Computed on every access and not part of equals or hashCode.
     */
    val label get() = SponsorBlock.label(category)
}
