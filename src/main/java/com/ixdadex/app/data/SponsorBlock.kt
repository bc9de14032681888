/*
 * Fetches skip segments for a video from the SponsorBlock web API, caching the full parsed list
 * per video id in memory and filtering it by the caller's categories on each call. The blocking
 * OkHttp call runs on the IO dispatcher. The companion supplies the category keys sent in every
 * request, UI labels and a default selection. A network or parse failure yields an empty list
 * without caching, so a later call retries.
 */
package com.ixdadex.app.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * SponsorBlock: consulta o banco colaborativo por segmentos a ignorar
 * (patrocínio, autopromo, vinhetas, enrolação…).
 */
class SponsorBlock(private val http: OkHttpClient) {

    /** Categorias com nome para a UI. */
    companion object {
        /**
         * Insertion order is kept, so the request's category array follows this order.
         */
        val ALL = linkedMapOf(
            "sponsor" to "Patrocínio",
            "selfpromo" to "Autopromoção",
            "interaction" to "Pedido de inscrição",
            "intro" to "Vinheta de abertura",
            "outro" to "Encerramento",
            "preview" to "Prévia/recapitulação",
            "music_offtopic" to "Parte sem música",
            "filler" to "Enrolação"
        )
        val DEFAULT = setOf("sponsor", "selfpromo", "interaction")
        /**
         * Unknown categories fall back to a generic label.
         */
        fun label(category: String): String = ALL[category] ?: "Trecho"
    }

    /**
     * Holds segments of every category, so changing the selection needs no new request; concurrent
     * misses for one id may both fetch, and the last write wins.
     */
    private val cache = ConcurrentHashMap<String, List<Segment>>()

    suspend fun segments(videoId: String, categories: Set<String>): List<Segment> =
        withContext(Dispatchers.IO) {
            val cached = cache[videoId]
            if (cached != null) return@withContext cached.filter { it.category in categories }

            // Pedimos todas as categorias e filtramos localmente: assim a resposta
            // serve para qualquer combinação escolhida pelo usuário.
            val url = "https://sponsor.ajay.app/api/skipSegments".toHttpUrl().newBuilder()
                .addQueryParameter("videoID", videoId)
                .addQueryParameter("categories", JSONArray(ALL.keys.toList()).toString())
                .build()
            // Transport errors, non-2xx codes raised by check, and JSON errors all become null
            // here.
            val all = runCatching {
                val req = Request.Builder().url(url).header("User-Agent", "NXVideos").build()
                http.newCall(req).execute().use { resp ->
                    if (resp.code == 404) return@use emptyList<Segment>() // sem segmentos marcados
                    check(resp.isSuccessful) { "SponsorBlock ${resp.code}" }
                    val json = JSONArray(resp.body?.string().orEmpty())
                    (0 until json.length()).mapNotNull { i ->
                        val o = json.getJSONObject(i)
                        // A missing actionType counts as skip; any other value drops the entry.
                        if (o.optString("actionType", "skip") != "skip") return@mapNotNull null
                        val seg = o.getJSONArray("segment")
                        // Seconds become milliseconds by truncation, e.g. 12.3456 s gives 12345
                        // ms.
                        Segment(
                            startMs = (seg.getDouble(0) * 1000).toLong(),
                            endMs = (seg.getDouble(1) * 1000).toLong(),
                            category = o.optString("category")
                        )
                    }.sortedBy { it.startMs }
                }
            }.getOrNull() ?: return@withContext emptyList()

            // A 404 caches an empty list, so that video is not asked again by this instance.
            cache[videoId] = all
            all.filter { it.category in categories }
        }
}
