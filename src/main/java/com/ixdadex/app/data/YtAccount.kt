package com.ixdadex.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.time.Instant
import org.json.JSONObject

/**
 * A conta do YouTube e as buscas que falam direto com o site.
 *
 * Stand-in for the signed-in account: the app has no way to sign in and a sign-in service is not
 * rebuilt, so [account] stays null, [loggedIn] is false and every call that needs an account fails
 * with "not signed in" (the callers already fall back to the local library). [searchShorts] needs
 * no account and really asks the site.
 */
class YtAccount(context: Context, private val http: OkHttpClient) {
    private val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account
    val loggedIn: Boolean get() = _account.value != null

    fun logout() { _account.value = null }

    private fun semConta(): Nothing = throw IllegalStateException("Not signed in")

    suspend fun rate(id: String, like: Boolean?): Unit = semConta()
    suspend fun subscribe(channelUrl: String, on: Boolean): Unit = semConta()
    suspend fun setWatchLater(id: String, on: Boolean): Unit = semConta()
    suspend fun subscribedChannels(): List<ChannelRef> = semConta()
    suspend fun subscriptionsFeed(): AccountPage = semConta()
    suspend fun history(continuation: String? = null): AccountPage = semConta()
    suspend fun watchLater(continuation: String?): AccountPage = semConta()
    suspend fun liked(continuation: String?): AccountPage = semConta()
    suspend fun home(continuation: String? = null): AccountPage = semConta()

    /** Shorts que batem com a busca, página por página (continuation null = primeira). */
    suspend fun searchShorts(query: String, continuation: String? = null): AccountPage =
        withContext(Dispatchers.IO) {
            val url = "https://www.youtube.com/results".toHttpUrl().newBuilder()
                .addQueryParameter("search_query", query).addQueryParameter("sp", "shorts")
                .addQueryParameter("pbj", "1")
                .apply { if (continuation != null) addQueryParameter("continuation", continuation) }
                .build()
            http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                check(r.isSuccessful) { "HTTP ${r.code}" }
                val json = JSONObject(r.body!!.string())
                val items = json.getJSONArray("items")
                val videos = (0 until items.length()).map { items.getJSONObject(it) }
                    .filter { it.optString("type") == "stream" }
                    .map { o ->
                        val id = o.getString("url").toHttpUrl().let { it.queryParameter("v") ?: it.pathSegments.last() }
                        Video(
                            id = id,
                            title = o.optString("name"),
                            channel = o.optString("uploaderName"),
                            channelUrl = o.optString("uploaderUrl").ifEmpty { null },
                            channelAvatar = o.optJSONArray("uploaderAvatars")?.optJSONObject(0)?.optString("url"),
                            durationSec = o.optLong("duration"),
                            views = o.optLong("viewCount", -1),
                            uploadedText = o.optString("textualUploadDate").ifEmpty { null },
                            uploadedAt = runCatching { Instant.parse(o.getString("uploadDate")).toEpochMilli() }.getOrNull(),
                            thumb = "https://i.ytimg.com/vi/$id/hqdefault.jpg",
                            isShort = true,
                            verified = o.optBoolean("uploaderVerified"),
                        )
                    }
                AccountPage(videos, if (json.isNull("continuation")) null else json.getString("continuation"))
            }
        }
}
