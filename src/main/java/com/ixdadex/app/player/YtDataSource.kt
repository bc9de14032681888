package com.ixdadex.app.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import kotlin.math.min

/**
 * DataSource HTTP pro player:
 *
 * 1) URL http(s): passa direto pro DefaultHttpDataSource com o range original.
 * 2) Uri do app (host = id): resolve via [StreamResolver]; em HTTP 400/403/404/410/416 no open
 *    re-resolve forçando o yt-dlp e tenta uma vez.
 * 3) Com clen conhecido: lê em pedaços de 1 MiB pelo parâmetro `range` da URL; sem clen: GET
 *    direto com o range original.
 */
class YtDataSource(private val resolver: StreamResolver) : BaseDataSource(true) {

    // createDataSource() pode ser chamado várias vezes — uma instância nova a cada uma.
    private val httpFactory = DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(20_000)
        .setAllowCrossProtocolRedirects(true)

    private var stream: ResolvedStream? = null
    private var upstream: HttpDataSource? = null
    private var spec: DataSpec? = null

    private var position = 0L
    private var end = C.LENGTH_UNSET.toLong()
    private var chunked = false
    private var opened = false
    private var requestNumber = 0

    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        transferInitializing(dataSpec)
        position = dataSpec.position

        // URL http(s) direta: passa direto com o range original, sem pedaços.
        if (dataSpec.uri.scheme?.startsWith("http") == true) {
            chunked = false
            val ds = httpFactory.createDataSource()
            val length = ds.open(dataSpec)
            upstream = ds
            // LENGTH_UNSET is kept as the end so read() stops only on upstream EOF.
            end = if (length != C.LENGTH_UNSET.toLong()) dataSpec.position + length else C.LENGTH_UNSET.toLong()
            opened = true
            transferStarted(dataSpec)
            return length
        }

        // Uri do app (host = id, `v` = altura máx): resolve e abre.
        try {
            stream = resolver.resolve(dataSpec.uri)
            openFirst(dataSpec)
        } catch (e: HttpDataSource.InvalidResponseCodeException) {
            // Any other code, and any other exception, propagates. A failure on the retry below is
            // not caught, so there is only one retry.
            if (e.responseCode !in RETRY_CODES) throw e
            // Código recuperável: força re-resolução via yt-dlp e tenta uma vez só.
            closeUpstream()
            // Forcing also marks the id broken, so later opens of it resolve via yt-dlp too.
            stream = resolver.resolve(dataSpec.uri, forceYtDlp = true)
            openFirst(dataSpec)
        }
        opened = true
        transferStarted(dataSpec)
        return if (end == C.LENGTH_UNSET.toLong()) C.LENGTH_UNSET.toLong() else end - position
    }

    private fun openFirst(dataSpec: DataSpec) {
        val s = stream!!
        if (s.contentLength > 0) {
            chunked = true
            // The end is an exclusive absolute offset: the requested length if given, otherwise
            // the whole file.
            end = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
                dataSpec.position + dataSpec.length
            } else {
                s.contentLength
            }
            // Já posicionado além do fim → fim imediato.
            if (position >= end) return
            openChunk()
        } else {
            chunked = false
            val ds = newHttp(s)
            val length = ds.open(
                DataSpec.Builder()
                    .setUri(Uri.parse(s.url))
                    .setPosition(dataSpec.position)
                    .setLength(dataSpec.length)
                    .setHttpRequestHeaders(s.headers)
                    .build(),
            )
            upstream = ds
            end = if (length != C.LENGTH_UNSET.toLong()) dataSpec.position + length else C.LENGTH_UNSET.toLong()
        }
    }

    /** Abre [position .. min(position+CHUNK, end)) pelo parâmetro `range` da URL (POST no webClient). */
    private fun openChunk() {
        val s = stream!!
        // The `range` end is inclusive. With position 0 and end 3,000,000, this gives
        // range=0-1048575.
        val rangeEnd = min(position + CHUNK, end) - 1
        // `rn` grows on every chunk request of this instance, starting at 1.
        val uri = Uri.parse("${s.url}${if ('?' in s.url) '&' else '?'}range=$position-$rangeEnd&rn=${++requestNumber}")
        val b = DataSpec.Builder().setUri(uri).setHttpRequestHeaders(s.headers)
        if (s.webClient) {
            // webClient: POST com corpo "x\u0000".
            b.setHttpMethod(DataSpec.HTTP_METHOD_POST).setHttpBody(byteArrayOf(120, 0))
        }
        val ds = newHttp(s)
        ds.open(b.build())
        upstream = ds
    }

    private fun newHttp(s: ResolvedStream): HttpDataSource {
        val ds = httpFactory.createDataSource()
        // Headers go on every request of this instance, in addition to the ones in each DataSpec.
        s.headers.forEach { (k, v) -> ds.setRequestProperty(k, v) }
        return ds
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // An end of -1 means the length is unknown. Reading then stops only on the upstream's EOF.
        if (end != C.LENGTH_UNSET.toLong() && position >= end) return C.RESULT_END_OF_INPUT
        val ds = upstream ?: return C.RESULT_END_OF_INPUT
        val read = ds.read(buffer, offset, length)
        if (read == C.RESULT_END_OF_INPUT) {
            // Fim real do range/arquivo?
            if (!chunked || position >= end) return C.RESULT_END_OF_INPUT
            // Fim do pedaço atual: abre o próximo e lê dele.
            closeUpstream()
            openChunk()
            // The next chunk is read only once; an immediately empty chunk is reported as end of
            // input.
            val retried = checkNotNull(upstream).read(buffer, offset, length)
            if (retried == C.RESULT_END_OF_INPUT) return C.RESULT_END_OF_INPUT
            position += retried
            bytesTransferred(retried)
            return retried
        }
        position += read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = spec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream?.responseHeaders ?: emptyMap()

    private fun closeUpstream() {
        // Close errors are swallowed so a retry or the next chunk can still open.
        runCatching { upstream?.close() }
        upstream = null
    }

    override fun close() {
        closeUpstream()
        // transferEnded is paired only with a prior transferStarted.
        if (opened) {
            opened = false
            transferEnded()
        }
        spec = null
    }

    class Factory(private val resolver: StreamResolver) : DataSource.Factory {
        override fun createDataSource(): DataSource = YtDataSource(resolver)
    }

    companion object {
        private const val CHUNK = 1024L * 1024L // 1 MiB por requisição
        private val RETRY_CODES = setOf(400, 403, 404, 410, 416)
    }
}
