package com.ixdadex.app.ui.screens

/** Tipo de conteúdo padrão de items(): sempre nulo. */
private object SearchItemsDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
