/*
 * A button that deletes the app's leftover installer APKs from the public Downloads folder and
 * reports how many went in a toast. The click launches a coroutine on the composition's scope,
 * runs apagarInstaladores on the IO dispatcher, then shows the message once that returns.
 * apagarInstaladores goes through MediaStore on Android 10 (Q) and later, and through plain file
 * deletion on older versions.
 */
package com.ixdadex.app.ui

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.BaseColumns
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixdadex.app.ui.theme.Cores
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Botão que apaga os instaladores do app (NX-Videos-*.apk) que ficaram na pasta Downloads. */
@Composable
fun LimparInstaladores(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    OutlinedButton(
        onClick = {
            scope.launch {
                // Any exception from the deletion becomes 0, so a failure shows the same "nothing
                // found" message as a folder with no matching files.
                val n = withContext(Dispatchers.IO) { runCatching { apagarInstaladores(context) }.getOrDefault(0) }
                Toast.makeText(
                    context,
                    if (n == 0) "Nenhum instalador antigo em Downloads" else "Instaladores apagados: $n",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        },
        modifier = modifier,
        border = BorderStroke(1.dp, Cores.Borda),
    ) {
        Icon(Icons.Rounded.DeleteSweep, contentDescription = null, tint = Cores.TextoFraco)
        Spacer(Modifier.width(8.dp))
        Text("Apagar instaladores antigos", color = Cores.Texto)
    }
}

/** Apaga de Downloads os APKs com o nome que o site dá ao app; devolve quantos foram. */
internal fun apagarInstaladores(context: Context): Int {
    // From Q on, Downloads entries are reached through the MediaStore.Downloads collection by row
    // id rather than by file path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val ids = mutableListOf<Long>()
        // The LIKE pattern matches names that start with NX-Videos and end in .apk, where % stands
        // for any run of characters. All ids are collected and the cursor is closed by use before
        // any delete runs. A null cursor leaves the list empty and yields 0.
        context.contentResolver.query(
            uri, arrayOf(BaseColumns._ID), "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?",
            arrayOf("NX-Videos%.apk"), null,
        )?.use { c -> while (c.moveToNext()) ids += c.getLong(0) }
        // Only rows whose delete reports at least one removed row are counted. A delete that
        // throws counts as not deleted, and the loop moves on to the next id.
        return ids.count { id ->
            runCatching { context.contentResolver.delete(ContentUris.withAppendedId(uri, id), null, null) > 0 }
                .getOrDefault(false)
        }
    }
    // Before Q, the public Downloads directory is listed as files. If it can't be read, listFiles
    // returns null, which orEmpty turns into 0 deletions.
    @Suppress("DEPRECATION")
    val pasta = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    return pasta.listFiles { f -> f.name.startsWith("NX-Videos") && f.name.endsWith(".apk") }
        .orEmpty().count { it.delete() }
}
