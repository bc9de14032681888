package com.ixdadex.app.download

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Baixa um stream do YouTube em pedaços de 1 MiB pelo parâmetro `range` da URL (o mesmo pedido do
 * player, YtDataSource.openChunk), com quatro workers em paralelo (downloadBody → downloadParts →
 * downloadWorker). Sem tamanho conhecido, um GET simples.
 */
class ChunkedDownloader(private val http: OkHttpClient) {

    suspend fun download(
        url: String, headers: Map<String, String>, web: Boolean, length: Long,
        dest: File, onBytes: (Long) -> Unit,
    ) = downloadBody(length, url, headers, dest, onBytes, web)

    /** Um GET só, gravado inteiro em [dest]. */
    suspend fun single(url: String, headers: Map<String, String>, dest: File, onBytes: (Long) -> Unit) =
        runInterruptible(Dispatchers.IO) {
            http.newCall(request(url, headers, false)).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code} em $url")
                dest.outputStream().use { out -> copy(r.body!!.byteStream(), onBytes) { b, n -> out.write(b, 0, n) } }
            }
        }

    /**
     * Baixa [start]..[end] (inclusivo) e grava na mesma posição de [file]. Uma falha de rede tenta
     * de novo até 3 vezes, continuando do último byte gravado.
     */
    suspend fun fetchWithRetry(
        url: String, headers: Map<String, String>, web: Boolean, start: Long, end: Long,
        rn: AtomicInteger, file: RandomAccessFile, onBytes: (Long) -> Unit,
    ) {
        var pos = start
        var attempt = 0
        while (true) {
            try {
                runInterruptible {
                    val ranged = "$url${if ('?' in url) '&' else '?'}range=$pos-$end&rn=${rn.incrementAndGet()}"
                    http.newCall(request(ranged, headers, web)).execute().use { r ->
                        if (!r.isSuccessful) throw IOException("HTTP ${r.code} no trecho $pos-$end")
                        file.seek(pos)
                        copy(r.body!!.byteStream(), onBytes) { b, n -> file.write(b, 0, n); pos += n }
                    }
                    if (pos <= end) throw IOException("trecho $start-$end veio incompleto")
                }
                return
            } catch (e: IOException) {
                currentCoroutineContext().ensureActive()
                if (++attempt >= 3) throw e
                delay(500L * attempt)
            }
        }
    }

    /** webClient: POST com corpo "x\u0000", como no player. */
    private fun request(url: String, headers: Map<String, String>, web: Boolean): Request =
        Request.Builder().url(url).apply {
            headers.forEach { (k, v) -> header(k, v) }
            if (web) post(byteArrayOf(120, 0).toRequestBody())
        }.build()

    private inline fun copy(input: InputStream, onBytes: (Long) -> Unit, write: (ByteArray, Int) -> Unit) {
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            write(buf, n)
            onBytes(n.toLong())
        }
    }
}
