package com.ixdadex.app.data.db

import androidx.room.TypeConverter
import com.ixdadex.app.data.Track
import org.json.JSONObject

/**
 * Track columns are stored as JSON text, so queries can match the id inside (`doneByTrack`) or read
 * a field with json_extract.
 */
class Converters {
    @TypeConverter
    fun fromTrack(t: Track): String = JSONObject()
        .put("id", t.id).put("url", t.url).put("title", t.title).put("artist", t.artist)
        .put("durationSec", t.durationSec).put("thumb", t.thumb).put("localUri", t.localUri)
        .toString()

    @TypeConverter
    fun toTrack(s: String): Track = JSONObject(s).run {
        Track(
            getString("id"), getString("url"), getString("title"), getString("artist"),
            getLong("durationSec"), optString("thumb").ifEmpty { null }, optString("localUri").ifEmpty { null },
        )
    }
}
