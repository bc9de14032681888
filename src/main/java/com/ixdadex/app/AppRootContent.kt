/*
 * Builds the app's navigation graph inside the Scaffold's content slot, mapping each route string
 * to the screen that serves it. AppRootContent is constructed with the view model, the nav
 * controller and the open-callbacks, then invoked with the Scaffold's inner padding. From that
 * padding it derives one bottom padding shared by every route except shorts. The top-level route
 * functions wrap the argument-free screens and turn their callbacks into nav.navigate calls, so
 * screens never build route strings themselves.
 */
package com.ixdadex.app

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.PlaylistRef
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.screens.DownloadsScreen
import com.ixdadex.app.ui.screens.ExploreScreen
import com.ixdadex.app.ui.screens.SearchScreen
import com.ixdadex.app.ui.screens.SettingsScreen
import com.ixdadex.app.ui.screens.ShortsScreen
import com.ixdadex.app.ui.screens.SubscriptionsScreen
import com.ixdadex.app.ui.screens.YouScreen

// Conteúdo do Scaffold de AppRoot: NavHost com todas as rotas do app.
class AppRootContent(
    private val vm: MainViewModel,
    private val hasVideo: Boolean,
    private val nav: NavHostController,
    private val openSearch: () -> Unit,
    private val openChannel: (ChannelRef) -> Unit,
    private val openPlaylist: (PlaylistRef) -> Unit,
) {
    /**
     * The invoke operator lets callers use an instance like a composable function; collecting
     * shortsActive as state means toggling shorts recomposes and recomputes the padding.
     */
    @Composable
    operator fun invoke(inner: PaddingValues) {
        val shortsActive by vm.shortsActive.collectAsState()
        // Espaço inferior maior quando há vídeo carregado e os shorts não estão ativos.
        val innerBottom = hasVideo && !shortsActive
        // For example, with a 56dp Scaffold bottom inset, a loaded video with shorts off gives 56
        // + 76 = 132dp; any other case gives 56 + 8 = 64dp.
        val innerPadding = PaddingValues(bottom = inner.calculateBottomPadding() + if (innerBottom) 76.dp else 8.dp)
        NavHost(nav, "home") {
            composable("home") { HomeRoute(vm, innerPadding, openSearch, nav, openChannel)(this, it) }
            // Shorts receives the raw inner padding rather than innerPadding, so the extra space
            // reserved for a loaded video is not applied here.
            composable("shorts") { shortsRoute(vm, inner, openChannel) }
            composable("explore") { exploreRoute(vm, innerPadding, nav) }
            composable("subs") { subsRoute(vm, innerPadding, openChannel, openSearch) }
            composable("you") { youRoute(vm, innerPadding, nav, openChannel) }
            composable("downloads") { downloadsRoute(vm, innerPadding) }
            composable("settings") { settingsRoute(vm, innerPadding, nav) }
            composable(
                "search?q={q}",
                arguments = listOf(navArgument("q") { type = NavType.StringType
                    // Making q nullable with a null default lets the bare "search" route that
                    // exploreRoute navigates to match this destination, with q read as null.
                    nullable = true; defaultValue = null })
            ) { e ->
                val q = e.arguments?.getString("q")
                SearchScreen(vm, q, innerPadding, onBack = { nav.popBackStack() },
                    openChannel = openChannel, openPlaylist = openPlaylist)
            }
            composable("list/{kind}") { AccountListRoute(vm, innerPadding, nav, openChannel)(this, it) }
            // The id path segment is required, while title defaults to an empty string, so
            // "kiosk/x" without a query still matches.
            composable("kiosk/{id}?title={title}",
                arguments = listOf(navArgument("title") { type = NavType.StringType
                    defaultValue = "" })) { KioskRoute(vm, innerPadding, nav)(this, it) }
            composable(
                "channel?url={url}&name={name}&avatar={avatar}",
                arguments = listOf("url", "name", "avatar").map {
                    navArgument(it) { type = NavType.StringType; defaultValue = "" }
                }
            ) { ChannelRoute(vm, innerPadding, nav)(this, it) }
            composable(
                "playlist?url={url}&title={title}&thumb={thumb}&uploader={uploader}",
                arguments = listOf("url", "title", "thumb", "uploader").map {
                    navArgument(it) { type = NavType.StringType; defaultValue = "" }
                }
            ) { PlaylistRoute(vm, innerPadding, nav)(this, it) }
        }
    }
}

// Rotas sem argumentos: cada uma abre a sua tela com a navegação que ela pede.

/** Shorts ocupa a tela toda; só a barra inferior (a padding crua do Scaffold) fica de fora. */
@Composable
fun shortsRoute(vm: MainViewModel, inner: PaddingValues, openChannel: (ChannelRef) -> Unit) {
    // The short picked on home (pendingShort) starts the feed.
    val pending by vm.pendingShort.collectAsState()
    // The padding keeps the full-screen feed clear of the bottom bar.
    Box(Modifier.padding(inner)) { ShortsScreen(vm, pending, openChannel) }
}

@Composable
fun exploreRoute(vm: MainViewModel, pad: PaddingValues, nav: NavHostController) {
    // Query values pass through Uri.encode so spaces, & or ? in them cannot break the route
    // pattern they are appended to.
    ExploreScreen(
        vm, pad,
        // A category without a query opens the empty search.
        openSearch = { q -> nav.navigate(if (q == null) "search" else "search?q=" + Uri.encode(q)) },
        openKiosk = { k, title -> nav.navigate("kiosk/$k?title=" + Uri.encode(title)) },
    )
}

@Composable
fun subsRoute(vm: MainViewModel, pad: PaddingValues, openChannel: (ChannelRef) -> Unit, openSearch: () -> Unit) {
    SubscriptionsScreen(vm, pad, openChannel, openSearch)
}

@Composable
fun youRoute(vm: MainViewModel, pad: PaddingValues, nav: NavHostController, openChannel: (ChannelRef) -> Unit) {
    YouScreen(
        vm, pad,
        openList = { nav.navigate("list/$it") },
        openDownloads = { nav.navigate("downloads") },
        openSettings = { nav.navigate("settings") },
        openChannel = openChannel,
    )
}

@Composable
fun downloadsRoute(vm: MainViewModel, pad: PaddingValues) {
    DownloadsScreen(vm, pad)
}

@Composable
fun settingsRoute(vm: MainViewModel, pad: PaddingValues, nav: NavHostController) {
    // The trailing lambda is the screen's back action, which pops the settings entry off the
    // stack.
    SettingsScreen(vm, pad) { nav.popBackStack() }
}
