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
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.PlaylistRef
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.theme.NxTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    private val vm by viewModels<MainViewModel>()
    private val pendingRoute = MutableStateFlow<String?>(null)
    val fullscreen = MutableStateFlow(false)
    val inPip = MutableStateFlow(false)
    private var autoFullscreen = false
    private var orientationListener: OrientationEventListener? = null

    private val askPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { /* ok/negado */ }

    /** Receptor dos botões de controle exibidos no PiP. */
    private val pipReceiver = object : BroadcastReceiver() {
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

        val pedir = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // On API 29 to 32 the list is empty and no prompt is shown.
        if (pedir.isNotEmpty()) askPermissions.launch(pedir.toTypedArray())

        // Not exported, so only broadcasts from this app, including its PiP PendingIntents, reach
        // the receiver.
        ContextCompat.registerReceiver(
            this, pipReceiver, IntentFilter(ACTION_PIP),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(deg: Int) {
                if (deg == ORIENTATION_UNKNOWN || inPip.value || !giroLiberado()) return
                // Landscape means within 30° of either side (60..120 or 240..300), and portrait
                // means within 25° of upright. Angles between the bands trigger nothing, so a
                // tilted hold does not flip back and forth.
                val landscape = deg in 60..120 || deg in 240..300
                val portrait = deg !in 25..335
                val assistindo = vm.watchExpanded.value && vm.playerState.value.current != null
                when {
                    // Only clearly wide video (aspect above 1.1) is taken fullscreen by rotation.
                    landscape && assistindo && !fullscreen.value && vm.playerState.value.aspect > 1.1f -> {
                        autoFullscreen = true
                        setFullscreen(true)
                    }
                    // Only fullscreen entered by tilting is left by tilting back; fullscreen
                    // turned on by hand stays until turned off by hand.
                    portrait && fullscreen.value && autoFullscreen -> setFullscreen(false)
                }
            }
        }

        setContent { NxTheme { AppRoot(vm, this, pendingRoute) } }
        // A recreated activity must not handle its launch intent again.
        if (savedInstanceState == null) handleIntent(intent)
    }

    private fun giroLiberado(): Boolean {
        val modo = vm.prefs.giro
        // "sempre" ignores the system auto-rotate lock and "nunca" always blocks rotation. Any
        // other value follows the system setting, where a missing value counts as locked.
        return modo == "sempre" ||
            (modo != "nunca" && Settings.System.getInt(
                contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0,
            ) == 1)
    }

    /** Vídeo vertical não gira ao entrar em tela cheia. */
    fun setFullscreen(on: Boolean) {
        // Repeated calls with the same state skip reapplying orientation and bars.
        if (fullscreen.value == on) return
        if (!on) autoFullscreen = false
        fullscreen.value = on
        val aspect = vm.playerState.value.aspect
        requestedOrientation = when {
            // Fullscreen for vertical video (aspect below 1.0) keeps portrait.
            !on || aspect < 1.0f -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Sensor landscape allows either landscape side; the fixed landscape is used when
            // rotation is not allowed.
            giroLiberado() -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (on) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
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
        vm.player.connect()
        orientationListener?.takeIf { it.canDetectOrientation() }?.enable()
        // Reativa o vídeo em visibilidade total (onStop pode desativá-lo em segundo plano).
        if (!vm.audioOnly.value) vm.player.setVideoEnabled(true)
    }

    override fun onStop() {
        super.onStop()
        orientationListener?.disable()
        // PiP and configuration changes keep playback untouched. With background play on, only the
        // video is disabled so the audio continues; otherwise playback is paused.
        if (!isInPictureInPictureMode && !isChangingConfigurations) {
            val state = vm.playerState.value
            when {
                state.current == null || !state.isPlaying -> Unit
                vm.prefs.backgroundPlay -> vm.player.setVideoEnabled(false)
                else -> vm.player.pause()
            }
        }
    }

    // ---- Picture-in-Picture --------------------------------------------------

    private fun canPip(): Boolean {
        val state = vm.playerState.value
        return state.current != null && state.isPlaying && !vm.audioOnly.value
    }

    fun pipParams(): PictureInPictureParams {
        val state = vm.playerState.value
        // The aspect is clamped to 0.42..2.38 to stay inside the range PiP accepts, then scaled by
        // 1000. For example, 3.0 becomes 2.38, giving Rational(2380, 1000).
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
            // Auto-enter reflects the state at build time, so updatePip must run again when
            // playback or audio-only mode changes.
            params.setAutoEnterEnabled(vm.prefs.autoPip && canPip())
                .setSeamlessResizeEnabled(true)
        }
        return params.build()
    }

    /**
     * Each action needs its own request code. The intents differ only by extras, so sharing a code
     * would merge them into one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its "acao".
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
        // Failures, such as PiP being unavailable, are ignored.
        runCatching { setPictureInPictureParams(pipParams()) }
    }

    fun enterPip() {
        if (vm.playerState.value.current == null) return
        runCatching { enterPictureInPictureMode(pipParams()) }
    }

    // Abaixo da API 31 não há entrada automática no PiP; entra ao sair do app.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && vm.prefs.autoPip && canPip()) enterPip()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip.value = isInPictureInPictureMode
        // Mantém o vídeo ativo enquanto estiver no PiP.
        if (isInPictureInPictureMode) vm.player.setVideoEnabled(true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        // Unregistering is guarded so onDestroy never throws here.
        runCatching { unregisterReceiver(pipReceiver) }
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        val sharedText = when (intent.action) {
            Intent.ACTION_VIEW -> intent.dataString
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            else -> null
        }
        if (sharedText != null) {
            vm.handleSharedText(
                sharedText,
                { onPlaylist -> pendingRoute.value = playlistRoute(PlaylistRef(onPlaylist, "Playlist", "", null, 0L)) },
                { onChannel -> pendingRoute.value = channelRoute(ChannelRef(onChannel, "Canal", null, -1L)) },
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
