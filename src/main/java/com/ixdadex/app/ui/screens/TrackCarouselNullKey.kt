package com.ixdadex.app.ui.screens

// tipo de conteúdo padrão dos itens de faixa: sempre nulo
object TrackCarouselNullKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
