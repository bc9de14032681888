/*
 * Builds the app's long-lived services once from the application context and exposes them as
 * properties. Properties initialize top to bottom, so each constructor can take services declared
 * above it; moving a dependency below its user would pass null at runtime. All network consumers
 * share one OkHttpClient.
 */
package com.ixdadex.app

import android.content.Context
import com.ixdadex.app.data.AppUpdate
import com.ixdadex.app.data.Dislikes
import com.ixdadex.app.data.LibraryRepo
import com.ixdadex.app.data.Network
import com.ixdadex.app.data.Prefs
import com.ixdadex.app.data.SponsorBlock
import com.ixdadex.app.data.YouTube
import com.ixdadex.app.data.YtAccount
import com.ixdadex.app.data.db.AppDatabase
import com.ixdadex.app.download.DownloadRepo
import com.ixdadex.app.download.NativeYouTubeDownloader
import com.ixdadex.app.engine.FFmpegRunner
import com.ixdadex.app.engine.YtDlp
import com.ixdadex.app.player.AudioEffects
import com.ixdadex.app.player.PlayerConnection
import com.ixdadex.app.player.StreamResolver
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/**
 * Poor-man's DI: one place that wires every singleton to the app context.
 */
class Graph(context: Context) {
    /**
     * Keeps the application context, so a passed Activity is not retained for the graph's
     * lifetime.
     */
    val context: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling siblings; launched work
     * starts on the main thread.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val prefs = Prefs(this.context)
    /**
     * Connecting fails after 15 seconds; a read fails after 30 seconds without data.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    val db = AppDatabase.build(this.context)

    val youtube = YouTube(http)
    val ytdlp = YtDlp(this.context)
    val ffmpeg = FFmpegRunner(this.context)
    val nativeDownloader = NativeYouTubeDownloader(youtube, http, ffmpeg)
    val resolver = StreamResolver(youtube, ytdlp, prefs)
    val library = LibraryRepo(db)
    /**
     * Downloads run in appScope, not a screen's scope.
     */
    val downloads = DownloadRepo(this.context, db, prefs, appScope)

    val network = Network(this.context)
    val player = PlayerConnection(this.context, appScope, prefs, downloads, network, library)
    val effects = AudioEffects(this.context)
    val sponsorBlock = SponsorBlock(http)
    val dislikes = Dislikes(http)
    val ytAccount = YtAccount(this.context, http)

    val update = AppUpdate(this.context, http, prefs)
}
