package com.ixdadex.app.data

import android.net.Uri
import android.os.Bundle
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/**
 * Represents a media source.
 *  - Local files: localUri points at a content:// Uri or file path
 *  - Online YouTube: id is a videoId (e.g. "dQw4w9WgXcQ")
 *  - Extracted streams: id = "ext-<originUrl>", which has no online video.
 *
 * Uma faixa tocável.
 */
data class Track(
    val id: String,
    val url: String,           // URL de reprodução
    val title: String,
    val artist: String,
    val durationSec: Long,
    val thumb: String?,
    /** Uri local da faixa, se houver. */
    val localUri: String? = null,
)

/**
 * Local files and extracted streams (ids starting with "ext-") count as having no online video, so
 * they never get a height request.
 */
val Track.hasOnlineVideo: Boolean get() = localUri == null && !id.startsWith("ext-")

fun Track.toMediaItem(videoHeight: Int = 0, live: Boolean = false, sub: SubtitleTrack? = null): MediaItem {
    val uri = when {
        // A local Uri wins over the live flag, so a local copy of a live stream still plays from
        // the file.
        localUri != null -> localUri.toUri()
        // Live streams ignore the requested height and subtitles.
        live -> "ytlive://$id".toUri()                       // live stream
        else -> Uri.Builder().scheme("yt").authority(id).apply {
            if (videoHeight > 0 && hasOnlineVideo) appendQueryParameter("v", videoHeight.toString())
            if (sub != null) {                                 // subtitle parameters
                appendQueryParameter("sub", sub.url)
                appendQueryParameter("sublang", sub.language)
                appendQueryParameter("sublabel", sub.label)
            }
        }.build()
    }
    /**
     * These extras let toTrack rebuild the Track; "local" is stored even when null.
     */
    val extras = Bundle().apply {
        putString("id", id); putString("url", url); putLong("dur", durationSec)
        putString("local", localUri); putBoolean("live", live)
    }
    val metadata = MediaMetadata.Builder()
        .setTitle(title).setArtist(artist)
        .setArtworkUri(thumb?.toUri())
        .setExtras(extras)
        .build()
    /**
     * The "local:" prefix keeps a local copy apart from the online item with the same id; toTrack
     * strips it.
     */
    return MediaItem.Builder()
        .setMediaId(if (localUri != null) "local:$id" else id)
        .setUri(uri)
        .setMediaMetadata(metadata)
        .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
        .build()
}

fun MediaItem.toTrack(): Track {
    val m = mediaMetadata
    val ex = m.extras
    val mediaUri = requestMetadata.mediaUri
    // Id from the extras, else the mediaId, else the host of a yt:// or ytlive:// request URI.
    val id = ex?.getString("id")?.takeIf { it.isNotBlank() }
        ?: mediaId.removePrefix("local:").takeIf { it.isNotBlank() }
        ?: mediaUri?.takeIf { it.scheme == "yt" || it.scheme == "ytlive" }?.host
        ?: ""
    // With no stored url, a watch link is rebuilt from the id.
    val url = ex?.getString("url") ?: "https://www.youtube.com/watch?v=$id"
    return Track(
        id = id,
        url = url,
        title = m.title?.toString() ?: "",
        artist = m.artist?.toString() ?: "",
        durationSec = ex?.getLong("dur") ?: 0L,
        thumb = m.artworkUri?.toString(),
        localUri = ex?.getString("local"),
    )
}

/**
 * Zero or negative gives an empty string; 3725 gives "1:02:05", 125 gives "2:05".
 */
fun formatDuration(sec: Long): String {
    if (sec <= 0) return ""
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Binary units: 1572864 bytes gives "1.5 MB"; zero or less gives "".
 */
fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return ""
    return when {
        bytes < 1024L * 1024 -> "%.0f KB".format(bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
        else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
    }
}
