/*
 * Shows the user's downloads as one scrolling list split into two tabs, in progress and
 * downloaded, built from a flow of download records that is collected into Compose state.
 * DownloadsScreen filters the records by their status string, hands the chosen list to one
 * DownloadRow per record, and keeps the record waiting for deletion in local state that drives a
 * confirm dialog. Row actions launch suspend calls on the view model or its downloads component in
 * a scope tied to the composition. statusLine and statusColor turn each status into the text and
 * colour shown under the title.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.db.DownloadEntity
import com.ixdadex.app.data.formatBytes
import com.ixdadex.app.data.formatDuration
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.ChipRow
import com.ixdadex.app.ui.components.EmptyState
import com.ixdadex.app.ui.components.Artwork
import com.ixdadex.app.ui.theme.Cores
import kotlinx.coroutines.launch

@Composable
fun DownloadsScreen(main: MainViewModel, contentPadding: PaddingValues) {
    // The initial empty list lets the first frame show both tabs with zero counts before the flow
    // emits.
    val downloads by main.graph.downloads.all.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // 0 shows downloads in progress, anything else the finished ones
    var filter by remember { mutableStateOf(0) }
    // A non-null value here is what opens the dialog below, and every way out of the dialog sets
    // it back to null.
    var confirmDelete by remember { mutableStateOf<DownloadEntity?>(null) }
    // Failed and canceled records stay in the in-progress tab, where the row offers retry. A
    // status outside these five strings lands in neither tab and is left out of both counts.
    val active = downloads.filter {
        it.status == "queued" || it.status == "running" ||
            it.status == "failed" || it.status == "canceled"
    }
    val done = downloads.filter { it.status == "done" }
    // Both lists are filtered again on each recomposition, so switching tabs needs no extra state.
    val items = if (filter == 0) active else done

    LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding) {
        // The header is a list item, so it scrolls away with the rows instead of staying pinned.
        item { DownloadsFilterHeader(filter = filter, activeCount = active.size, doneCount = done.size, onChange = { filter = it }) }
        if (items.isEmpty()) item { EmptyDownloads(filter) }
        // Keying by id keeps each row's identity when records change status or order. Lazy list
        // keys must be unique, so two records with the same id would break the list.
        items(items, key = { it.id }) { d ->
            DownloadRow(
                entity = d,
                onClick = { if (d.status == "done") main.playDownloaded(d, items) },
                onCancel = { scope.launch { main.graph.downloads.cancel(d.id) } },
                onRetry = { scope.launch { main.graph.downloads.retry(d.id) } },
                onDelete = { confirmDelete = d },
            )
        }
    }

    // The confirm button removes only the library entry, and the dismiss button also deletes the
    // file. Tapping outside the dialog just closes it. The state is cleared right after launching,
    // without waiting for the removal to finish.
    confirmDelete?.let { d ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { main.removeDownload(d) }
                    confirmDelete = null
                }) { Text("Remover") }
            },
            dismissButton = {
                TextButton(onClick = { scope.launch { main.removeDownloadWithFile(d) }; confirmDelete = null }) {
                    Text("Apagar arquivo", color = Cores.Erro)
                }
            },
            title = { Text("Remover \"${d.track.title}\"?") },
            text = { Text("Ela sai da sua biblioteca. Você também pode apagar o arquivo do celular.") },
            containerColor = Cores.Superficie2,
        )
    }
}

@Composable
internal fun DownloadRow(
    entity: DownloadEntity,
    onClick: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
) {
    // This flag gates clickable, so rows that are not finished ignore taps and show no ripple.
    val playable = entity.status == "done"
    // Modifier order matters here: the first padding acts as an outer margin, clip before
    // background rounds the card, clickable inside the clip keeps the ripple rounded, and the last
    // padding spaces the content.
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 5.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Cores.Superficie).clickable(enabled = playable, onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(url = entity.track.thumb, modifier = Modifier.size(54.dp), shape = RoundedCornerShape(10.dp))
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the remaining width, so the action buttons on the
        // right keep their size.
        Column(Modifier.weight(1f)) {
            Text(entity.track.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (entity.isVideo) Icons.Rounded.Movie else Icons.Rounded.MusicNote, null,
                    Modifier.size(13.dp), tint = Cores.TextoApagado,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    statusLine(entity),
                    color = statusColor(entity),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (entity.status == "running" || entity.status == "queued") {
                Spacer(Modifier.height(7.dp))
                // Progress is a 0 to 100 percentage, so 42.5 becomes 0.425 for the indicator. A
                // queued record, or a running one still at 0, gets the indeterminate bar with a
                // faded colour instead.
                if (entity.status == "running" && entity.progress > 0f) {
                    LinearProgressIndicator(
                        progress = { entity.progress / 100f },
                        modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                        color = Cores.Acento,
                        trackColor = Cores.Borda,
                    )
                } else {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                        color = Cores.Acento.copy(alpha = 0.6f),
                        trackColor = Cores.Borda,
                    )
                }
            }
        }
        // The else branch covers finished records and any status string not listed, and it offers
        // only delete.
        when (entity.status) {
            "failed", "canceled" -> {
                IconButton(onClick = onRetry) { Icon(Icons.Rounded.Refresh, "Tentar de novo") }
                IconButton(onClick = onDelete) { Icon(Icons.Rounded.Delete, "Remover", tint = Cores.Erro) }
            }
            "queued", "running" -> {
                IconButton(onClick = onCancel) { Icon(Icons.Rounded.Close, "Cancelar") }
            }
            else -> IconButton(onClick = onDelete) { Icon(Icons.Rounded.Delete, "Remover", tint = Cores.Erro) }
        }
    }
}

/**
 * Builds the line under the title. For a running record with label "MP3", a blank stage, progress
 * 37.8 and etaSec 95, the result is "MP3 · Baixando 37% · faltam " followed by formatDuration(95),
 * because toInt truncates the percentage. For done, blank parts are dropped, so a null error gives
 * just the label and size. The else branch covers failed and unknown statuses.
 */
private fun statusLine(d: DownloadEntity): String = when (d.status) {
    "queued" -> "${d.label} · aguardando"
    "running" -> buildString {
        append(d.label); append(" · "); append(d.stage.ifBlank { "Baixando" })
        if (d.progress > 0f) { append(" "); append(d.progress.toInt()); append('%') }
        if (d.etaSec > 0) { append(" · faltam "); append(formatDuration(d.etaSec)) }
    }
    "done" -> listOf(d.label, formatBytes(d.sizeBytes), d.error ?: "").filter { it.isNotBlank() }.joinToString(" · ")
    "canceled" -> "${d.label} · cancelado"
    else -> d.error ?: "Falhou"
}

/**
 * Only failed and running get their own colours. All other statuses share the faint text colour.
 */
private fun statusColor(d: DownloadEntity) = when (d.status) {
    "failed" -> Cores.Erro
    "running" -> Cores.AcentoEscuro
    else -> Cores.TextoFraco
}

/** Título e a escolha entre em andamento (0) e baixados (1), com as contagens. */
@Composable
internal fun DownloadsFilterHeader(filter: Int, activeCount: Int, doneCount: Int, onChange: (Int) -> Unit) {
    Text("Downloads", Modifier.statusBarsPadding().padding(16.dp), style = MaterialTheme.typography.headlineMedium)
    ChipRow(listOf("Em andamento ($activeCount)", "Baixados ($doneCount)"), filter, onChange, Modifier.padding(bottom = 8.dp))
}

@Composable
internal fun EmptyDownloads(filter: Int) {
    // Follows the same rule as the screen: 0 means in progress and any other value means
    // downloaded.
    if (filter == 0) EmptyState("Nada baixando", "Os downloads em andamento aparecem aqui.")
    else EmptyState("Nenhum download", "Os vídeos e músicas baixados aparecem aqui.")
}
