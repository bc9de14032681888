package com.ixdadex.app.ui.watch

/**
 * File-private, so only code in this file can use these pages.
 */
private enum class Page {
        MENU,
        QUALIDADE,
        VELOCIDADE,
        LEGENDA,
        TIMER,
    }
