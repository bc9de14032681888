package com.ixdadex.app.data

/** Faixa de legenda. */
data class SubtitleTrack(val label: String, val language: String, val url: String, val mime: String, val auto: Boolean)
