package com.ixdadex.app.ui.watch

/**
 * Internal, so the options sheet in another file can use these pages.
 */
internal enum class Page {
        MENU,
        QUALIDADE,
        VELOCIDADE,
        LEGENDA,
        TIMER,
    }
