package com.ixdadex.app.ui.screens

/** Preenche a caixa de busca com o termo seguido de um espaço. */
internal class TypeSearchTermAction(private val vm: SearchViewModel, private val s: String) : () -> Unit {
    override fun invoke() {
        // For example, the term "cats" is typed as "cats " with a trailing space.
        vm.type(s + " ")
    }
}
