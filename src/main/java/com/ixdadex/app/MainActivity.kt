/*
 * The single activity that hosts the Compose UI and owns the fullscreen and picture-in-picture
 * window state. AppRoot collects the public fullscreen and inPip flows and calls back into
 * setFullscreen, enterPip and updatePip. An orientation listener turns fullscreen on when the
 * phone is rotated while a wide video is watched, and off again on return to portrait. The PiP
 * buttons send ACTION_PIP broadcasts that pipReceiver maps to player calls. Incoming VIEW and SEND
 * intents become a route in pendingRoute, and AppRoot navigates to it once the navigation graph
 * exists.
 */
package com.ixdadex.app

import android.Manifest
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Rational
import android.view.OrientationEventListener
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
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
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.PlaylistRef
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.NovidadesTela
import com.ixdadex.app.ui.components.TextoLinha
import com.ixdadex.app.ui.deveMostrarNovidades
import com.ixdadex.app.ui.sheets.GlobalSheets
import com.ixdadex.app.ui.theme.Cores
import com.ixdadex.app.ui.theme.NxTheme
import com.ixdadex.app.ui.watch.WatchPanel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {

    private val vm by viewModels<MainViewModel>()
    /**
     * Holds a route produced by handleIntent until AppRoot navigates to it and sets it back to
     * null; null means nothing is pending.
     */
    private val pendingRoute = MutableStateFlow<String?>(null)
    /**
     * Written by setFullscreen and collected by AppRoot to lay out the watch panel.
     */
    val fullscreen = MutableStateFlow(false)
    /**
     * Mirrors the value received in onPictureInPictureModeChanged, so the orientation listener and
     * the Compose tree can react to PiP.
     */
    val inPip = MutableStateFlow(false)
    /**
     * True only when rotation, not the user, turned fullscreen on; it decides whether turning back
     * to portrait may leave fullscreen, and every exit from fullscreen clears it.
     */
    private var autoFullscreen = false
    private var orientationListener: OrientationEventListener? = null

    /**
     * The result is ignored: the app carries on the same way whether the permissions are granted
     * or denied.
     */
    private val askPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { /* ok/negado */ }

    /** Receptor dos botões de controle exibidos no PiP. */
    private val pipReceiver = object : BroadcastReceiver() {
        // The "acao" extra is the value given to pipAction; a missing or unknown value falls
        // through the when and does nothing.
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.getStringExtra("acao")) {
                "toggle" -> vm.player.toggle()
                "voltar" -> vm.player.seekBy(-10_000L)
                "avancar" -> vm.player.seekBy(10_000L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // O app começa em retrato; a rotação é controlada por setFullscreen.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Notification permission is asked only on API 33+ and storage write only below API 29, so
        // on API 29–32 the list is empty and no request is launched.
        val pedir = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (pedir.isNotEmpty()) askPermissions.launch(pedir.toTypedArray())

        // Not exported, so it takes broadcasts from this app, such as the package-bound
        // PendingIntents built in pipAction.
        ContextCompat.registerReceiver(
            this, pipReceiver, IntentFilter(ACTION_PIP),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(deg: Int) {
                // Nothing changes in PiP, on an unknown reading, or when giroLiberado does not
                // allow rotation.
                if (deg == ORIENTATION_UNKNOWN || inPip.value || !giroLiberado()) return
                // The two bands leave a dead zone: 90 is landscape and 10 is portrait, but 45 is
                // neither. A device held near the diagonal therefore neither enters nor leaves
                // fullscreen.
                val landscape = deg in 60..120 || deg in 240..300
                val portrait = deg !in 25..335
                val assistindo = vm.watchExpanded.value && vm.playerState.value.current != null
                when {
                    // Only wide video enters fullscreen on its own: at aspect 1.78 turning to 90
                    // goes fullscreen, while square (1.0) or vertical video stays put. The watch
                    // panel must also be expanded with an item loaded.
                    landscape && assistindo && !fullscreen.value && vm.playerState.value.aspect > 1.1f -> {
                        autoFullscreen = true
                        setFullscreen(true)
                    }
                    // Fullscreen the user chose by hand (autoFullscreen false) is kept when the
                    // phone turns upright.
                    portrait && fullscreen.value && autoFullscreen -> setFullscreen(false)
                }
            }
        }

        setContent { NxTheme { AppRoot(vm, this, pendingRoute) } }
        // On recreation the same launch intent is still attached, so handling it again would
        // navigate to the shared link a second time.
        if (savedInstanceState == null) handleIntent(intent)
    }

    /**
     * The "sempre" preference always allows rotation and "nunca" never does. Any other value
     * follows the system auto-rotate setting, read as 0 (off) when it cannot be read.
     */
    private fun giroLiberado(): Boolean {
        val modo = vm.prefs.giro
        return modo == "sempre" ||
            (modo != "nunca" && Settings.System.getInt(
                contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0,
            ) == 1)
    }

    /** Vídeo vertical não gira ao entrar em tela cheia. */
    fun setFullscreen(on: Boolean) {
        // Repeated calls with the current value return here, so the listener firing many times
        // while in landscape does not re-apply orientation or bar changes.
        if (fullscreen.value == on) return
        if (!on) autoFullscreen = false
        fullscreen.value = on
        val aspect = vm.playerState.value.aspect
        // Vertical video keeps portrait even in fullscreen; a 9:16 clip (aspect 0.5625) never
        // rotates. Wide video uses sensor landscape when rotation is allowed, which lets either
        // side be up, and otherwise a fixed landscape.
        requestedOrientation = when {
            !on || aspect < 1.0f -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            giroLiberado() -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (on) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // Hidden bars come back for a moment on a swipe from the edge and then hide again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        // Garante que o app desenhe sob as barras mesmo após o modo de tela cheia.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    override fun onResume() {
        super.onResume()
        NxApp.graph.update.retomar(this)
    }

    override fun onStart() {
        super.onStart()
        // The player is connected each time the activity becomes visible, before the video track
        // is re-enabled below.
        vm.player.connect()
        // The listener is enabled only when the device can report orientation; onStop disables it,
        // so no rotation checks run while hidden.
        orientationListener?.takeIf { it.canDetectOrientation() }?.enable()
        // Reativa o vídeo em visibilidade total (onStop pode desativá-lo em segundo plano).
        if (!vm.audioOnly.value) vm.player.setVideoEnabled(true)
    }

    override fun onStop() {
        super.onStop()
        orientationListener?.disable()
        // In PiP the activity is stopped but its window stays visible, and a configuration change
        // such as rotation recreates the activity; neither should touch playback.
        if (!isInPictureInPictureMode && !isChangingConfigurations) {
            val state = vm.playerState.value
            when {
                // Nothing is done when nothing is playing. With background play only the video
                // track is turned off so audio continues; otherwise playback pauses.
                state.current == null || !state.isPlaying -> Unit
                vm.prefs.backgroundPlay -> vm.player.setVideoEnabled(false)
                else -> vm.player.pause()
            }
        }
    }

    // ---- Picture-in-Picture --------------------------------------------------

    private fun canPip(): Boolean {
        // PiP needs a loaded item that is playing and not in audio-only mode; this gates both
        // automatic entry paths.
        val state = vm.playerState.value
        return state.current != null && state.isPlaying && !vm.audioOnly.value
    }

    fun pipParams(): PictureInPictureParams {
        val state = vm.playerState.value
        // The ratio is clamped to the range the platform accepts for PiP and expressed in
        // thousandths. For example 1.7778 becomes Rational(1777, 1000), and 3.0 is cut to 2.38.
        val aspect = state.aspect.coerceIn(0.42f, 2.38f)
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(Rational((aspect * 1000).toInt(), 1000))
            .setActions(
                listOf(
                    pipAction(1, android.R.drawable.ic_media_rew, "Voltar 10 s", "voltar"),
                    pipAction(
                        2,
                        if (state.isPlaying) android.R.drawable.ic_media_pause
                        else android.R.drawable.ic_media_play,
                        "Tocar/pausar", "toggle",
                    ),
                    pipAction(3, android.R.drawable.ic_media_ff, "Avançar 10 s", "avancar"),
                ),
            )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the system enters PiP by itself on leaving the app, only when the
            // preference is on and canPip holds at the time the params were last set.
            params.setAutoEnterEnabled(vm.prefs.autoPip && canPip())
                .setSeamlessResizeEnabled(true)
        }
        return params.build()
    }

    /**
     * The intents differ only in extras, which are not part of Intent equality. The distinct
     * request codes 1–3 keep three separate PendingIntents; with one shared code,
     * FLAG_UPDATE_CURRENT would leave every button carrying the last action.
     */
    private fun pipAction(id: Int, icon: Int, label: String, acao: String): RemoteAction =
        RemoteAction(
            Icon.createWithResource(this, icon), label, label,
            PendingIntent.getBroadcast(
                this, id, Intent(ACTION_PIP).setPackage(packageName).putExtra("acao", acao),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )

    fun updatePip() {
        // Any exception from the platform call is discarded; AppRoot calls this whenever play
        // state, aspect or the presence of an item changes.
        runCatching { setPictureInPictureParams(pipParams()) }
    }

    fun enterPip() {
        if (vm.playerState.value.current == null) return
        // Nothing happens without a loaded item; a failed entry is discarded.
        runCatching { enterPictureInPictureMode(pipParams()) }
    }

    // Abaixo da API 31 não há entrada automática no PiP; entra ao sair do app.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // On API 31+ automatic entry is handled by setAutoEnterEnabled in pipParams, so this path
        // covers only older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && vm.prefs.autoPip && canPip()) enterPip()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The orientation listener checks this value, so the device's position is ignored while in
        // PiP.
        inPip.value = isInPictureInPictureMode
        // Mantém o vídeo ativo enquanto estiver no PiP.
        if (isInPictureInPictureMode) vm.player.setVideoEnabled(true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        // The failure of unregistering is discarded before the normal teardown runs.
        runCatching { unregisterReceiver(pipReceiver) }
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        // A VIEW intent carries the link as its data URI, while a SEND intent carries it as plain
        // text in EXTRA_TEXT.
        val sharedText = when (intent.action) {
            Intent.ACTION_VIEW -> intent.dataString
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            else -> null
        }
        if (sharedText != null) {
            // The callbacks turn a playlist or channel link into a route built only from its URL,
            // with the fixed title "Playlist" or name "Canal". Shared text takes precedence over
            // the player and downloads extras.
            vm.handleSharedText(
                sharedText,
                { url -> pendingRoute.value = playlistRoute(PlaylistRef(url, "Playlist", "", null, 0L)) },
                { url -> pendingRoute.value = channelRoute(ChannelRef(url, "Canal", null, -1L)) },
            )
        } else if (intent.getBooleanExtra(EXTRA_OPEN_PLAYER, false)) {
            vm.watchExpanded.value = true
        } else if (intent.getBooleanExtra(EXTRA_OPEN_DOWNLOADS, false)) {
            pendingRoute.value = "downloads"
        }
    }

    companion object {
        const val EXTRA_OPEN_PLAYER = "abrir_player"
        const val EXTRA_OPEN_DOWNLOADS = "abrir_downloads"
        const val ACTION_PIP = "com.ixdadex.app.PIP"
    }
}

/**
 * The order of this list is the order of the bottom bar; the second icon is drawn when the tab is
 * selected.
 */
private val tabs = listOf(
    Tab("home", "Início", Icons.Outlined.Home, Icons.Rounded.Home),
    Tab("shorts", "Shorts", Icons.Outlined.Bolt, Icons.Rounded.Bolt),
    Tab("explore", "Explorar", Icons.Outlined.Explore, Icons.Rounded.Explore),
    Tab("subs", "Inscrições", Icons.Outlined.Subscriptions, Icons.Rounded.Subscriptions),
    Tab("you", "Você", Icons.Outlined.AccountCircle, Icons.Rounded.AccountCircle),
)

/**
 * Each value is URI-encoded so characters such as '&' or '?' cannot split the query; a title "A&B"
 * becomes "A%26B". A null thumb is sent as an empty string.
 */
fun playlistRoute(p: PlaylistRef): String =
    "playlist?url=" + Uri.encode(p.url) + "&title=" + Uri.encode(p.title) +
        "&thumb=" + Uri.encode(p.thumb ?: "") + "&uploader=" + Uri.encode(p.uploader)

/**
 * Built the same way as playlistRoute; a null avatar is sent as an empty string.
 */
fun channelRoute(c: ChannelRef): String =
    "channel?url=" + Uri.encode(c.url) + "&name=" + Uri.encode(c.name) +
        "&avatar=" + Uri.encode(c.avatar ?: "")

/**
 * Home pops back to the start destination and keeps it. Other tabs pop to the start, save the left
 * tab's state and restore their own, so each tab keeps its back stack and a repeated tap adds no
 * copy.
 */
internal fun goTab(nav: NavHostController, route: String) {
    if (route == "home") nav.popBackStack(nav.graph.startDestinationId, false)
    else nav.navigate(route) {
        popUpTo(nav.graph.startDestinationId) { saveState = true }
        launchSingleTop = true; restoreState = true
    }
}

@Composable
private fun AppRoot(model: MainViewModel, activity: MainActivity, pendingRoute: MutableStateFlow<String?>) {
    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    val ps by model.playerState.collectAsState()
    val watchExpanded by model.watchExpanded.collectAsState()
    val fullscreen by activity.fullscreen.collectAsState()
    val inPip by activity.inPip.collectAsState()
    val pending by pendingRoute.collectAsState()
    val back by nav.currentBackStackEntryAsState()
    // Only the part before '?' is kept, so a route pattern such as "playlist?url={url}…" compares
    // as "playlist" in BottomBar and in the Shorts background check.
    val route = back?.destination?.route?.substringBefore('?')
    val density = LocalDensity.current
    // Height of the bottom bar in pixels, measured by onSizeChanged and converted to dp for the
    // WatchPanel.
    var bottomBarH by remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) { model.messages.collect(SnackbarCollector(snackbar)) }
    // Verifica se há atualização ao abrir o app.
    LaunchedEffect(Unit) { model.graph.update.aoAbrir() }
    // Abre o instalador quando a atualização pede confirmação.
    val confirmacao by model.graph.update.confirmacao.collectAsState()
    // The flow is cleared before starting the installer, so the same intent is not launched again
    // on recomposition. A failure shows a toast instead.
    LaunchedEffect(confirmacao) {
        val intent = confirmacao ?: return@LaunchedEffect
        model.graph.update.confirmacao.value = null
        runCatching { activity.startActivity(intent) }
            .onFailure { model.toast("Não deu pra abrir o instalador") }
    }
    LaunchedEffect(ps.error) {
        val err = ps.error ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is gone, so the player's error is cleared only
        // after it was shown.
        snackbar.showSnackbar(err); model.player.dismissError()
    }
    LaunchedEffect(pending) {
        val p = pending ?: return@LaunchedEffect
        // On a cold start with a link the graph is set a moment later (NavHost sits in the
        // Scaffold's content): wait for its first entry before navigating.
        nav.currentBackStackEntryFlow.first()
        // The watch panel is collapsed so the target screen is visible after navigation.
        model.watchExpanded.value = false
        nav.navigate(p) { launchSingleTop = true }
        // Clearing it lets the same route fire the effect again later; a StateFlow does not emit a
        // value equal to the current one.
        pendingRoute.value = null
    }
    // Keeps the PiP params current, so the play/pause icon, the ratio and the auto-enter flag
    // follow the player.
    LaunchedEffect(ps.isPlaying, ps.aspect, ps.current != null) { activity.updatePip() }
    // Sai da tela cheia se o vídeo sumir enquanto estava nela.
    LaunchedEffect(ps.current != null) {
        if (ps.current == null && fullscreen) activity.setFullscreen(false)
    }

    val barHeight = with(density) { bottomBarH.toDp() }
    val hasVideo = ps.current != null
    // Read once at first composition, so the value given to NovidadesTela does not change while it
    // is on screen. It is read before deveMostrarNovidades, which marks the current version as seen.
    val versaoVista = remember { model.graph.prefs.novidadesVistas }
    // Decided once per composition tree; closing the dialog only flips this local flag.
    var showNovidades by remember { mutableStateOf(deveMostrarNovidades(activity, model.graph.prefs)) }

    val onPlaylist: (PlaylistRef) -> Unit = { p -> nav.navigate(playlistRoute(p)) }
    // Opening a channel collapses the watch panel first, while opening a playlist leaves it as it
    // is.
    val onChannel: (ChannelRef) -> Unit = { c ->
        model.watchExpanded.value = false
        nav.navigate(channelRoute(c))
    }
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
            AppRootContent(model, hasVideo, nav, openSearch, onChannel, onPlaylist)(pad)
        }
        // Drawn after the Scaffold in the same Box, so it sits above the screens; its bottom
        // offset is the measured bar height plus 6.dp.
        WatchPanel(model, bottomNavHeight = barHeight + 6.dp,
            fullscreen = fullscreen, inPip = inPip,
            onFullscreenChange = { activity.setFullscreen(it) },
            onEnterPip = { activity.enterPip() },
            onChannel = onChannel)
        // The sheets and the news dialog are left out while in PiP, so only the player shows in
        // the small window.
        if (!inPip) GlobalSheets(model, openChannel = onChannel)
        if (showNovidades && !inPip) {
            NovidadesTela(codigoAtual = versaoVista, onFechar = { showNovidades = false })
        }
    }
}

@Composable
private fun BottomBar(route: String?, onTab: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (tab in tabs) {
            // Sub-telas mantêm destacada a aba de onde vieram.
            val selected = route == tab.route ||
                (tab.route == "you" && (route == "list/{kind}" || route == "downloads" || route == "settings")) ||
                (tab.route == "explore" && route == "kiosk/{id}") ||
                (tab.route == "home" && route == "search")
            // Every tab takes an equal share of the row's width.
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
                // The indicator is painted in the background color when not selected; it stays in
                // the layout, so the labels do not shift when the selection moves.
                Box(Modifier.padding(top = 3.dp).size(18.dp, 2.dp).clip(RoundedCornerShape(1.dp))
                    .background(if (selected) Cores.Acento else Cores.Fundo))
            }
        }
    }
}
