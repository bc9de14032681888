package com.ixdadex.app.ui.watch

// Memória da posição da miniatura no processo: guarda o y e o lado
// (direita ou esquerda) para que a janela volte ao mesmo lugar.
internal object PosicaoJanela {
    /**
     * NaN until a y is stored; check with isNaN, since NaN never equals itself.
     */
    var y: Float = Float.NaN
    var direita: Boolean = true
}
