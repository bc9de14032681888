package com.ixdadex.app.download

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Copia o arquivo pronto para o armazenamento compartilhado pelo MediaStore, onde o Ajustes diz
 * que os downloads ficam: Filmes/NX Videos (vídeo) e Música/NX Videos (áudio).
 */
object MediaSaver {
    private const val FOLDER = "NX Videos"

    data class Saved(val uri: Uri, val name: String, val size: Long)

    fun save(context: Context, file: File, isVideo: Boolean): Saved {
        val resolver = context.contentResolver
        val base = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_MUSIC
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(file, isVideo))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$base/$FOLDER")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            } else {
                // Antes do Android 10 o caminho é dado por extenso (WRITE_EXTERNAL_STORAGE).
                val dir = File(Environment.getExternalStoragePublicDirectory(base), FOLDER).apply { mkdirs() }
                @Suppress("DEPRECATION")
                put(MediaStore.MediaColumns.DATA, File(dir, file.name).absolutePath)
            }
        }
        val uri = resolver.insert(collection, values) ?: error("o MediaStore recusou $base/$FOLDER/${file.name}")
        resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        }
        return Saved(uri, file.name, file.length())
    }

    fun delete(context: Context, uri: String) {
        context.contentResolver.delete(Uri.parse(uri), null, null)
    }

    private fun mimeOf(file: File, isVideo: Boolean): String = when (file.extension.lowercase()) {
        "mp4" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "webm" -> if (isVideo) "video/webm" else "audio/webm"
        "mp3" -> "audio/mpeg"
        "m4a" -> "audio/mp4"
        "opus", "ogg" -> "audio/ogg"
        else -> if (isVideo) "video/*" else "audio/*"
    }
}
