package com.ixdadex.app

import android.net.Uri
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Subscriptions
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Subscriptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.PlaylistRef
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.deveMostrarNovidades
import com.ixdadex.app.ui.NovidadesTela
import com.ixdadex.app.ui.components.TextoLinha
import com.ixdadex.app.ui.sheets.GlobalSheets
import com.ixdadex.app.ui.theme.Cores
import com.ixdadex.app.ui.watch.WatchPanel
import kotlinx.coroutines.flow.MutableStateFlow

private val tabs = listOf(
    Tab("home", "Início", Icons.Outlined.Home, Icons.Rounded.Home),
    Tab("shorts", "Shorts", Icons.Outlined.Bolt, Icons.Rounded.Bolt),
    Tab("explore", "Explorar", Icons.Outlined.Explore, Icons.Rounded.Explore),
    Tab("subs", "Inscrições", Icons.Outlined.Subscriptions, Icons.Rounded.Subscriptions),
    Tab("you", "Você", Icons.Outlined.AccountCircle, Icons.Rounded.AccountCircle),
)

/**
 * Each value is encoded so an '&', '=' or '?' inside a URL or title cannot split the query. A null
 * thumb is sent as an empty string, and the playlist destination turns empty back into null.
 */
fun playlistRoute(p: PlaylistRef): String =
    "playlist?url=" + Uri.encode(p.url) + "&title=" + Uri.encode(p.title) +
        "&thumb=" + Uri.encode(p.thumb ?: "") + "&uploader=" + Uri.encode(p.uploader)

fun channelRoute(c: ChannelRef): String =
    "channel?url=" + Uri.encode(c.url) + "&name=" + Uri.encode(c.name) +
        "&avatar=" + Uri.encode(c.avatar ?: "")

private fun goTab(nav: NavHostController, route: String) {
    // Home pops back to the start destination instead of navigating, so tapping it from any tab
    // leaves only home on the stack.
    if (route == "home") nav.popBackStack(nav.graph.startDestinationId, false)
    else nav.navigate(route) {
        // Other tabs save the state of what they pop and restore their own state on return, so
        // each tab keeps its scroll and sub-screen. launchSingleTop stops repeated taps from
        // stacking copies.
        popUpTo(nav.graph.startDestinationId) { saveState = true }
        launchSingleTop = true; restoreState = true
    }
}

@Composable
private fun AppRoot(model: MainViewModel, activity: MainActivity, pendingPip: MutableStateFlow<String?>) {
    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    val ps by model.playerState.collectAsState()
    val watchExpanded by model.watchExpanded.collectAsState()
    val fullscreen by activity.fullscreen.collectAsState()
    val inPip by activity.inPip.collectAsState()
    val pending by pendingPip.collectAsState()
    val back by nav.currentBackStackEntryAsState()
    // Only the part before '?' is kept, so query-argument routes compare by base name ("playlist",
    // "channel"). Path routes such as "kiosk/{id}" stay as their pattern, which is the form
    // BottomBar matches against.
    val route = back?.destination?.route?.substringBefore('?')
    val density = LocalDensity.current
    var bottomBarH by remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) { model.messages.collect { snackbar.showSnackbar(it) } }
    // Verifica se há atualização ao abrir o app.
    LaunchedEffect(Unit) { model.graph.update.aoAbrir() }
    // Abre o instalador quando a atualização pede confirmação.
    val confirmacao by model.graph.update.confirmacao.collectAsState()
    // The value is cleared before the installer starts so a recomposition with the same intent
    // does not launch it twice. runCatching turns a failed start into a toast.
    LaunchedEffect(confirmacao) {
        val intent = confirmacao ?: return@LaunchedEffect
        model.graph.update.confirmacao.value = null
        runCatching { activity.startActivity(intent) }
            .onFailure { model.toast("Não deu pra abrir o instalador") }
    }
    // showSnackbar suspends until the snackbar is dismissed. dismissError runs afterwards so the
    // same error text can be shown again later.
    LaunchedEffect(ps.error) {
        val err = ps.error ?: return@LaunchedEffect
        snackbar.showSnackbar(err); model.player.dismissError()
    }
    // A pending route collapses the watch panel first, so the target screen is visible. The value
    // is then cleared so the navigation is not repeated.
    LaunchedEffect(pending) {
        val p = pending ?: return@LaunchedEffect
        model.watchExpanded.value = false
        nav.navigate(p) { launchSingleTop = true }
        pendingPip.value = null
    }
    // Keyed on play state, aspect and whether a video exists, so PiP parameters refresh only when
    // one of these changes.
    LaunchedEffect(ps.isPlaying, ps.aspect, ps.current != null) { activity.updatePip() }
    // Sai da tela cheia se o vídeo sumir enquanto estava nela.
    LaunchedEffect(ps.current != null) {
        if (ps.current == null && fullscreen) activity.setFullscreen(false)
    }

    // bottomBarH is 0 until the bar is first measured, so the panel briefly uses a 0dp bar height.
    val barHeight = with(density) { bottomBarH.toDp() }
    val hasVideo = ps.current != null
    var showNovidades by remember { mutableStateOf(deveMostrarNovidades(activity, model.graph.prefs)) }
    // Read once at first composition, so the value given to NovidadesTela does not change while it
    // is on screen.
    val versaoVista = remember { model.graph.prefs.novidadesVistas }

    val onPlaylist: (PlaylistRef) -> Unit = { p -> nav.navigate(playlistRoute(p)) }
    val onChannel: (ChannelRef) -> Unit = { c ->
        model.watchExpanded.value = false
        nav.navigate(channelRoute(c))
    }
    // launchSingleTop keeps repeated search taps from stacking search screens.
    val openSearch: () -> Unit = { nav.navigate("search") { launchSingleTop = true } }

    Box(Modifier.fillMaxSize().background(Cores.Fundo), contentAlignment = Alignment.TopStart) {
        Scaffold(
            bottomBar = {
                // Fundo preto na aba Shorts; a altura medida posiciona o WatchPanel.
                Column(Modifier.background(if (route == "shorts") Color.Black else Cores.Fundo)
                    .onSizeChanged { s -> bottomBarH = s.height }) {
                    BottomBar(route) { goTab(nav, it) }
                }
            },
            snackbarHost = {
                SnackbarHost(snackbar, modifier = Modifier.padding(bottom = if (hasVideo && !watchExpanded) 72.dp else 0.dp))
            },
            containerColor = Cores.Fundo,
            contentWindowInsets = WindowInsets(0),
        ) { pad ->
            NavHost(nav, startDestination = "home", modifier = Modifier.padding(pad),
                enterTransition = { fadeIn(tween(200)) },
                exitTransition = { fadeOut(tween(200)) }) {
                composable("home") {
                    HomeScreen(model, onPlaylist, onChannel,
                        onOpenSearch = openSearch,
                        onOpenShorts = { nav.navigate("shorts") { launchSingleTop = true } })
                }
                composable("trending") { TrendingScreen(model) }
                composable("shorts") { ShortsScreen(model) }
                composable("explore") { ExploreScreen(model, onPlaylist, onChannel,
                    onOpenKiosk = { nav.navigate("kiosk/$it") { launchSingleTop = true } },
                    onOpenSearch = openSearch) }
                // ctId can be null if the argument is missing.
                composable("kiosk/{id}") { b ->
                    KioskLine(title = "", model = model, showAll = true,
                        onPlaylist = onPlaylist, onChannel = onChannel, ctId = b.arguments?.getString("id"))
                }
                composable("subs") { SubsScreen(model, onChannel) }
                composable("you") {
                    YouScreen(model, onPlaylist, { nav.navigate("list/$it") }, { nav.navigate("downloads") },
                        onOpenSettings = { nav.navigate("settings") })
                }
                composable("settings") { SettingsScreen(model, onBack = { nav.popBackStack() }) }
                composable("search") { SearchScreen(model, onOpenChannel = onChannel,
                    onBack = { nav.popBackStack() }) }
                composable("downloads") { DownloadsScreen(model, onBack = { nav.popBackStack() }) }
                composable("list/{kind}") { b ->
                    LibraryListScreen(kindArg = b.arguments?.getString("kind"), model = model,
                        onBack = { nav.popBackStack() }, onPlaylist = onPlaylist)
                }
                composable(playlistArgs, listOf(
                    navArgument("url") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType },
                    navArgument("thumb") { type = NavType.StringType },
                    navArgument("uploader") { type = NavType.StringType })) { b ->
                    val a = b.arguments
                    PlaylistScreen(
                        model = model, url = a?.getString("url").orEmpty(),
                        fallback = PlaylistRef(Uri.decode(a?.getString("url").orEmpty()),
                            Uri.decode(a?.getString("title").orEmpty()),
                            Uri.decode(a?.getString("thumb").orEmpty()).ifEmpty { null },
                            Uri.decode(a?.getString("uploader").orEmpty())),
                        onBack = { nav.popBackStack() })
                }
                composable(channelArgs, listOf(
                    navArgument("url") { type = NavType.StringType },
                    navArgument("name") { type = NavType.StringType },
                    navArgument("avatar") { type = NavType.StringType })) { b ->
                    val a = b.arguments
                    ChannelScreen(model = model, url = a?.getString("url").orEmpty(),
                        preName = Uri.decode(a?.getString("name").orEmpty()),
                        preAvatar = Uri.decode(a?.getString("avatar").orEmpty()).ifEmpty { null },
                        onBack = { nav.popBackStack() }, onPlaylist = onPlaylist)
                }
            }
        }
        // Drawn after the Scaffold inside the Box, so the panel sits above every screen and the
        // bottom bar. The extra 6dp is added to the measured bar height.
        WatchPanel(model, bottomNavHeight = barHeight + 6.dp,
            fullscreen = fullscreen, inPip = inPip,
            onFullscreenChange = { activity.setFullscreen(it) },
            onEnterPip = { activity.enterPip() },
            onChannel = onChannel)
        // Sheets and the release-notes screen are hidden in PiP, where only the video is shown.
        if (!inPip) GlobalSheets(model, onChannel = onChannel)
        if (showNovidades && !inPip) {
            NovidadesTela(versaoVista = versaoVista, onDispensar = { showNovidades = false })
        }
    }
}

@Composable
private fun BottomBar(route: String?, onTab: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tab order in tabs sets the order of the bar. Each route must match a composable
        // route exactly, or the tab never shows as selected.
        for (tab in tabs) {
            // Sub-telas mantêm destacada a aba de onde vieram.
            val selected = route == tab.route ||
                (tab.route == "you" && (route == "list/{kind}" || route == "downloads" || route == "settings")) ||
                (tab.route == "explore" && route == "kiosk/{id}") ||
                (tab.route == "home" && route == "search")
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                    .clickable { onTab(tab.route) }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(if (selected) tab.iconOn else tab.icon, tab.label, Modifier.size(24.dp),
                    tint = if (selected) Cores.Texto else Cores.TextoFraco)
                Spacer(Modifier.height(3.dp))
                TextoLinha(tab.label, color = if (selected) Cores.Texto else Cores.TextoFraco,
                    style = MaterialTheme.typography.labelMedium)
                // When unselected, the underline is painted in the background colour instead of
                // being removed, so every tab keeps the same height.
                Box(Modifier.padding(top = 3.dp).size(18.dp, 2.dp).clip(RoundedCornerShape(1.dp))
                    .background(if (selected) Cores.Acento else Cores.Fundo))
            }
        }
    }
}
