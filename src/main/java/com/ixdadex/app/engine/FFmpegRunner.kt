package com.ixdadex.app.engine

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Executa o binário FFmpeg (libffmpeg.so em nativeLibraryDir) via
 * ProcessBuilder, em vez de linkar a lib.
 *
 * - LD_LIBRARY_PATH aponta para os diretórios usr/lib dos pacotes python,
 *   ffmpeg e aria2c em noBackupFilesDir/youtubedl-android/packages.
 */
class FFmpegRunner(private val context: Context) {

    class Failed(val exitCode: Int, val log: String) :
        Exception("FFmpeg falhou ($exitCode): ${log.lines().lastOrNull { it.isNotBlank() } ?: ""}")

    /**
     * Roda o FFmpeg com [args]. [onProgress] recebe percentual 0–100 derivado
     * de time=…; sem progresso com durationSec=0. Código de saída ≠ 0 →
     * Failed carregando as últimas linhas da saída.
     */
    suspend fun run(
        args: List<String>,
        durationSec: Double,
        onProgress: (Float) -> Unit = {},
    ) = withContext(Dispatchers.IO) {
        val bin = File(context.applicationInfo.nativeLibraryDir, "libffmpeg.so")
        val pkgs = File(context.noBackupFilesDir, "youtubedl-android/packages")
        val libPath = listOf("python", "ffmpeg", "aria2c")
            .map { File(pkgs, "$it/usr/lib").absolutePath }
            .joinToString(":")
        // -y overwrites outputs without asking, and -nostdin keeps FFmpeg from reading input, so
        // no prompt can hang the run.
        val cmd = listOf(bin.absolutePath, "-hide_banner", "-nostdin", "-y") + args
        // Stderr is merged into stdout because FFmpeg logs progress and errors there; one reader
        // then sees the time= lines and fills tail.
        val pb = ProcessBuilder(cmd).redirectErrorStream(true).apply {
            environment()["LD_LIBRARY_PATH"] = libPath
            // Diretório temporário gravável para o processo.
            environment()["TMPDIR"] = context.cacheDir.absolutePath
        }
        val process = pb.start()
        val tail = ArrayDeque<String>() // últimas 30 linhas, usadas na mensagem de erro
        val timeRe = Regex("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
        try {
            // Cancelling the coroutine interrupts the blocking read here.
            runInterruptible {
                process.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        tail.addLast(line); if (tail.size > 30) tail.removeFirst()
                        if (durationSec > 0) {
                            timeRe.find(line)?.destructured?.let { (h, m, s) ->
                                val t = h.toInt() * 3600 + m.toInt() * 60 + s.toDouble()
                                // Clamped because time can pass durationSec.
                                onProgress(((t / durationSec) * 100).toFloat().coerceIn(0f, 100f))
                            }
                        }
                    }
                }
                val code = process.waitFor()
                if (code != 0) throw Failed(code, tail.joinToString("\n"))
            }
        } finally {
            // Also runs when the coroutine is cancelled or Failed is thrown, so FFmpeg is told to
            // stop there too.
            process.destroy()
        }
    }
}
