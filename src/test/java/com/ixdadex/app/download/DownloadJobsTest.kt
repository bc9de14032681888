/*
 * Runs downloads end to end through the app's Graph. DownloadRepo writes a row and schedules
 * unique work named after the row's id, and the test releases that work through WorkManager's test
 * driver. DownloadWorker then fetches from StandInServer, runs ffmpeg through the script
 * HostEngines installs, and saves through MediaStore into Robolectric's content resolver.
 * Afterwards each test checks the row, the MediaStore insert, the logged ffmpeg arguments and,
 * through ffprobe, the saved bytes. HostEngines.install and the test WorkManager must be in place
 * before any work runs, and the work database is closed after each test.
 */
package com.ixdadex.app.download

import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixdadex.app.NxApp
import com.ixdadex.app.StandInServer
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.db.DownloadEntity
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Downloads (J46, J48-J51) through DownloadRepo and DownloadWorker, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = NxApp::class)
class DownloadJobsTest {
    private val app = ApplicationProvider.getApplicationContext<NxApp>()
    /**
     * These are getters, so each use reads app.graph at that moment instead of capturing it when
     * the test instance is built.
     */
    private val repo get() = app.graph.downloads
    private val dao get() = app.graph.db.downloads()
    private val wm get() = WorkManager.getInstance(app)
    /**
     * The shadow resolver records inserts and deletions and hands out the output streams that
     * capture registers.
     */
    private val media get() = shadowOf(app.contentResolver)
    private val video = Track(
        "aurBoloCen1", "https://www.youtube.com/watch?v=aurBoloCen1",
        "Bolo de cenoura fácil com cobertura de chocolate", "Cozinha da Aurora", 95, null,
    )

    @Before fun setUp() {
        StandInServer.ensureStarted()
        // Work enqueued under the test WorkManager stays ENQUEUED until the test driver marks its
        // constraints met, so nothing runs before run() or setAllConstraintsMet.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        HostEngines.install(app)
    }

    @After fun tearDown() = WorkManagerTestInitHelper.closeWorkDatabase()

    @Test fun directMp4AtChosenHeightIsSavedAndListedDone() {
        // The stream is registered before the work runs, so the worker's write to the first new
        // video item lands in saved.
        val saved = capture(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)
        val id = enqueue(DownloadOptions(video = true, videoHeight = 360))
        assertEquals(WorkInfo.State.SUCCEEDED, run(id).state)
        val row = row(id)!!
        assertEquals("done", row.status)
        // The size recorded on the row must equal the byte count actually written through
        // MediaStore.
        assertEquals(saved.size().toLong(), row.sizeBytes)
        assertEquals("Movies/NX Videos", media.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // ffmpeg joined the 360p video-only stream with the m4a audio
        val probe = probe(saved, "mp4")
        assertTrue(probe, "height=360" in probe && "codec_name=aac" in probe)
        assertEquals(listOf(id), runBlocking { repo.all.first() }.filter { it.status == "done" }.map { it.id })
        // The per-download cache folder dl/<id> is removed once the download succeeds.
        assertFalse(File(app.cacheDir, "dl/$id").exists())
    }

    @Test fun audioMp3OptionsCutAndSkipSegmentsReachFfmpeg() {
        val cutOut = capture(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1)
        // The second audio insert of this test is numbered 2, so each job's output goes to its own
        // buffer, in enqueue order.
        val sbOut = capture(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2)
        val cut = enqueue(DownloadOptions(video = false, audioKbps = 320, embedThumb = false, cutStart = "0:05", cutEnd = "0:20"))
        assertEquals(WorkInfo.State.SUCCEEDED, run(cut).state)
        val sb = enqueue(DownloadOptions(video = false, audioKbps = 320, embedThumb = false, sponsorBlock = true))
        assertEquals(WorkInfo.State.SUCCEEDED, run(sb).state)
        val args = HostEngines.ffmpegArgs(app)
        assertTrue(args.toString(), "-ss 0:05 -to 0:20 -i" in args[0] && "-c:a libmp3lame -b:a 320k" in args[0])
        // the sponsor segment (5-12 s) is cut out of the source first, then that file is converted
        assertTrue(args.toString(), "-f concat" in args[1] && "audio_cut.m4a" in args[2] && "-b:a 320k" in args[2])
        // Cutting 0:05 to 0:20 leaves about 15 s, so the pattern accepts 14.x or 15.x.
        assertTrue(probe(cutOut, "mp3").contains(Regex("duration=1[45]\\.")))
        // 95 s minus the 7 s sponsor segment (5 to 12 s) is 88 s, and the pattern allows 87 to 89.
        assertTrue(probe(sbOut, "mp3").contains(Regex("duration=8[789]\\.")))
        assertEquals("Music/NX Videos", media.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(listOf("done", "done"), listOf(cut, sb).map { row(it)!!.status })
    }

    @Test fun ytDlpFailureIsRecordedThenRetryAndRemoveWithFile() {
        // The engine preference is read by the worker, so setting it before enqueue makes this run
        // use yt-dlp.
        app.graph.prefs.ytEngine = "ytdlp"
        val id = enqueue(DownloadOptions(video = false))
        assertEquals(WorkInfo.State.FAILED, run(id).state)
        val failed = row(id)!!
        assertEquals("failed", failed.status)
        // the Python of yt-dlp can't run on this machine: the row says so
        assertTrue(failed.error!!, failed.error!!.startsWith("yt-dlp: ") && "libpython.so" in failed.error!!)

        // The engine is switched back before the retry, so the same row now runs with "direto".
        // Its output is this test's first audio insert, number 1.
        app.graph.prefs.ytEngine = "direto"
        capture(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1)
        // retry schedules new work under the same unique name, and pending then picks the
        // unfinished entry instead of the failed one.
        runBlocking { repo.retry(id) }
        assertEquals(WorkInfo.State.SUCCEEDED, run(id).state)
        val done = row(id)!!
        assertEquals("done", done.status)
        runBlocking { repo.remove(done, deleteFile = true) }
        // With deleteFile = true, the MediaStore item at fileUri is deleted along with the row.
        assertEquals(listOf(Uri.parse(done.fileUri)), media.deletedUris)
        assertNull(row(id))
    }

    @Test fun cancelRunningDownloadThenRemoveWithoutFile() {
        val id = enqueue(DownloadOptions(video = true, videoHeight = 720))
        val work = pending(id)
        // The constraints are met without waiting for the result, so the test can act while the
        // worker is still running.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work)
        val dir = File(app.cacheDir, "dl/$id")
        // The wait lasts until the row is "running" and the cache folder exists, so the cancel
        // hits a job in progress.
        waitFor { row(id)!!.status == "running" && dir.exists() }
        runBlocking { repo.cancel(id) }
        assertEquals(WorkInfo.State.CANCELLED, finished(work).state)
        // The cache folder may still exist when the work reports CANCELLED, so it is polled with a
        // 10 s limit.
        waitFor(10_000) { !dir.exists() }
        val canceled = row(id)!!
        assertEquals("canceled", canceled.status)
        runBlocking { repo.remove(canceled, deleteFile = false) }
        assertNull(row(id))
        // With deleteFile = false, only the row goes and MediaStore sees no delete.
        assertTrue(media.deletedUris.isEmpty())
    }

    @Test fun recoverQueuesInterruptedDownloadsAgain() = runBlocking {
        // Rows are inserted through the DAO directly, as an earlier process would have left them,
        // so no work is scheduled for them.
        fun left(status: String) = runBlocking {
            dao.insert(DownloadEntity(track = video, isVideo = false, options = DownloadOptions(video = false).toJson(), label = "MP3", status = status, createdAt = 1))
        }
        val running = left("running"); val queued = left("queued"); val done = left("done")
        app.graph.prefs.wifiOnly = true // "Só no Wi-Fi"
        // recover sets "running" back to "queued" and schedules work for both rows with the
        // Wi-Fi-only constraint. The "done" row keeps its status and gets no work.
        repo.recover()
        assertEquals(listOf("queued", "queued", "done"), listOf(running, queued, done).map { row(it)!!.status })
        for (id in listOf(running, queued)) {
            val work = wm.getWorkInfosForUniqueWork(DownloadWorker.processId(id)).get().single()
            assertEquals(WorkInfo.State.ENQUEUED, work.state)
            assertEquals(NetworkType.UNMETERED, work.constraints.requiredNetworkType)
        }
        assertTrue(wm.getWorkInfosForUniqueWork(DownloadWorker.processId(done)).get().isEmpty())
    }

    private fun enqueue(options: DownloadOptions): Long = runBlocking {
        repo.enqueue(listOf(video), options)
        // The new row's id is taken as the highest id, which holds because one track is enqueued
        // per call and ids grow.
        dao.all().first().maxOf { it.id }
    }

    private fun row(id: Long) = runBlocking { dao.get(id) }

    private fun pending(id: Long): UUID =
        wm.getWorkInfosForUniqueWork(DownloadWorker.processId(id)).get().first { !it.state.isFinished }.id

    /** The network constraint met, the worker runs (on its own threads: P8 in build.md). */
    private fun run(id: Long): WorkInfo {
        val work = pending(id)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work)
        return finished(work)
    }

    private fun finished(work: UUID): WorkInfo {
        var info: WorkInfo? = null
        // The work's state is fetched on each poll until it reaches a finished state (SUCCEEDED,
        // FAILED or CANCELLED).
        waitFor { info = wm.getWorkInfoById(work).get(); info!!.state.isFinished }
        return info!!
    }

    private fun waitFor(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Idling the main looper runs whatever the app posted there, and the 20 ms sleep gives
            // the worker threads time between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** What MediaSaver writes to the n-th new item of [collection] (Robolectric numbers inserts from 1). */
    private fun capture(collection: Uri, n: Int) = ByteArrayOutputStream().also {
        // The shadow resolver hands this stream to whoever opens that uri for writing, so the test
        // receives the saved bytes.
        media.registerOutputStream(Uri.parse("$collection/$n"), it)
    }

    private fun probe(bytes: ByteArrayOutputStream, ext: String): String {
        val f = File.createTempFile("saved", ".$ext").apply { writeBytes(bytes.toByteArray()); deleteOnExit() }
        // The machine's ffprobe reads a temporary copy and prints key=value lines such as height,
        // codec_name and duration. stderr is merged in, so a probe error shows up in the assertion
        // message.
        return ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_name,height", "-of", "default=nw=1", f.path)
            .redirectErrorStream(true).start().inputStream.bufferedReader().readText()
    }
}
