/*
 * Lists home tabs with pt-BR labels and an optional kiosk ID; only PRA_VOCE has no kiosk.
 */
package com.ixdadex.app.data

enum class HomeTab(val label: String, val kiosk: String?) {
    PRA_VOCE("Pra você", null),
    EM_ALTA("Em alta", "Trending"),
    MUSICA("Música", "trending_music"),
    GAMES("Games", "trending_gaming"),
    FILMES("Filmes", "trending_movies_and_shows"),
    PODCASTS("Podcasts", "trending_podcasts_episodes"),
    AO_VIVO("Ao vivo", "live"),
}
