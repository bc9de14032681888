package com.ixdadex.app.data

/** Uma faixa tocável. */
data class Track(
    val id: String,
    val url: String,           // URL de reprodução
    val title: String,
    val artist: String,
    val durationSec: Long,
    val thumb: String?,
    /** Uri local da faixa, se houver. */
    val localUri: String? = null,
)
