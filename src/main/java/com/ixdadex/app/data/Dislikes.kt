/*
 * Fetches like and dislike counts for a video ID from a public votes API on the IO dispatcher,
 * returning null on a non-success status or any thrown error.
 */
package com.ixdadex.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class Dislikes(private val http: OkHttpClient) {

    suspend fun votes(videoId: String): Votes? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("https://returnyoutubedislikeapi.com/votes?videoId=$videoId")
                .header("User-Agent", "NXVideos")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val o = JSONObject(resp.body?.string().orEmpty())
                // Missing JSON fields become -1 instead of failing the parse.
                Votes(
                    likes = o.optLong("likes", -1),
                    dislikes = o.optLong("dislikes", -1),
                )
            }
        }.getOrNull()
    }
}
