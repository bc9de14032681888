package com.ixdadex.app.player

/** Estado persistido do equalizador. */
data class EqState(
    val enabled: Boolean = false,
    val gains: List<Float> = emptyList(), // dB por banda
    val preset: String = "Normal",
    val bass: Float = 0f,         // 0..1
    val virtualizer: Float = 0f,  // 0..1 (estéreo 3D)
    val loudness: Float = 0f,     // 0..1 (reforço de volume)
)
