/*
 * Builds the settings screen as one vertically scrolling column of sections. Each control reads a
 * property of main.graph.prefs to decide what looks selected and writes that same property on tap.
 * Group draws section headers, Toggle draws a title, subtitle and switch row, and Choice puts a
 * title over a sideways-scrolling row of Pill chips. Redraw after a write relies on prefs.version
 * being collected at the top of SettingsScreen. The yt-dlp update, the app update check and the
 * blocked list launch suspend calls from composition-bound coroutine scopes, and the collected
 * update and blocked flows drive the status text, buttons and rows.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.AppUpdate
import com.ixdadex.app.data.SponsorBlock
import com.ixdadex.app.ui.LimparInstaladores
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.Pill
import com.ixdadex.app.ui.components.TextoLinha
import com.ixdadex.app.ui.theme.Cores
import com.ixdadex.app.ui.watch.heightLabel
import com.ixdadex.app.ui.watch.trimSpeed
import kotlinx.coroutines.launch

/**
 * Composes every section in a fixed order. onBack is wired only to the arrow button, and
 * contentPadding is applied after verticalScroll, so that padding scrolls along with the content
 * instead of staying fixed.
 */
@Composable
fun SettingsScreen(main: MainViewModel, contentPadding: PaddingValues, onBack: () -> Unit) {
    val prefs = main.graph.prefs
    // Read so the screen recomposes whenever any preference changes
    prefs.version.collectAsState().value
    // Nullable while the yt-dlp version is unknown; the header below shows "carregando..." in that
    // case.
    val ytdlp by main.graph.ytdlp.version.collectAsState()
    // Local flag that disables the yt-dlp update button while its coroutine runs, so repeated taps
    // cannot start overlapping updates.
    var updating by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(contentPadding)) {
        // statusBarsPadding pushes the title row below the system status bar, which the full-size
        // column would otherwise draw under.
        Row(
            modifier = Modifier.statusBarsPadding().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, null)
            }
            Text("Ajustes", style = MaterialTheme.typography.headlineMedium)
        }

        Group("Reprodução")
        // A pill is highlighted only when the stored value equals its height exactly. A stored
        // value outside this list, such as 900, leaves no pill highlighted until the user picks
        // one.
        Choice("Qualidade no Wi-Fi") {
            for (p in listOf(2160, 1440, 1080, 720, 480, 360)) {
                Pill(heightLabel(p), prefs.qualityWifi == p, { prefs.qualityWifi = p })
            }
        }
        // The mobile-data list reaches lower heights (240, 144) than the Wi-Fi list and stops at
        // 1080, so the two preferences can hold values the other list does not offer.
        Choice("Qualidade nos dados móveis", "Menor gasta menos internet") {
            for (p in listOf(1080, 720, 480, 360, 240, 144)) {
                Pill(heightLabel(p), prefs.qualityData == p, { prefs.qualityData = p })
            }
        }
        Choice("Velocidade padrão") {
            // Selection uses exact Float equality. This matches for values written by these same
            // pills, since each stores one of these literals unchanged.
            for (s in listOf(0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)) {
                Pill(trimSpeed(s) + "x", prefs.defaultSpeed == s, { prefs.defaultSpeed = s })
            }
        }
        // Steps are seconds and are shown as, for example, "10 s".
        Choice("Dois toques pula") {
            for (step in listOf(5, 10, 15, 30)) {
                Pill("$step s", prefs.seekStepSec == step, { prefs.seekStepSec = step })
            }
        }
        Toggle(
            "Reprodução automática",
            "No fim, emenda o próximo vídeo dos relacionados",
            prefs.autoplay,
            { prefs.autoplay = it }
        )
        Toggle("Continuar de onde parou", "Volta no ponto em que você saiu de cada vídeo", prefs.resume, { prefs.resume = it })
        Toggle(
            "Tocar em segundo plano",
            "Saiu do app: o som continua (com a tela desligada também)",
            prefs.backgroundPlay,
            { prefs.backgroundPlay = it }
        )
        // giro holds one of three fixed strings. Any other stored string leaves all three pills
        // unselected.
        Choice("Girar a tela", "Virar o celular com o vídeo aberto entra e sai da tela cheia") {
            Pill("Igual ao celular", prefs.giro == "celular", { prefs.giro = "celular" })
            Pill("Sempre", prefs.giro == "sempre", { prefs.giro = "sempre" })
            Pill("Nunca", prefs.giro == "nunca", { prefs.giro = "nunca" })
        }
        Toggle(
            "Janela flutuante ao sair",
            "Saiu do app com vídeo tocando: vira janelinha por cima dos outros apps",
            prefs.autoPip,
            { prefs.autoPip = it }
        )
        Toggle(
            "Gestos na tela cheia",
            "Arrastar à esquerda muda o brilho, à direita o volume (passa de 100%)",
            prefs.gestures,
            { prefs.gestures = it }
        )
        // This row does not navigate. It only sets main.showEqualizer to true, and whatever
        // observes that flag opens the equalizer.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { main.showEqualizer.value = true }
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Equalizador", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Presets, faixas, graves, espacial e volume extra",
                    color = Cores.TextoFraco,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Icon(Icons.Rounded.Equalizer, null, tint = Cores.Acento)
        }
        Toggle("Modo offline", "Só abre o que está baixado (liga sozinho sem internet)", prefs.offlineMode, { prefs.offlineMode = it })
        Toggle("Tocar pelo yt-dlp", "Mais lento pra começar; use se os vídeos pararem de abrir", prefs.preferYtDlpPlayback, { prefs.preferYtDlpPlayback = it })

        Group("SponsorBlock")
        Toggle(
            "Pular trechos marcados",
            "A comunidade marca patrocínio, vinheta, pedido de inscrição...",
            prefs.sponsorBlockOn,
            { prefs.sponsorBlockOn = it }
        )
        // The per-category switches exist only while the master switch is on. Turning it off hides
        // them but does not clear sbCategories, so the old choices come back when it is turned on
        // again.
        if (prefs.sponsorBlockOn) {
            // Each entry of SponsorBlock.ALL gives a stored key and the label shown. The empty
            // subtitle makes Toggle skip its second line.
            for ((key, value) in SponsorBlock.ALL) {
                val on = key in prefs.sbCategories
                Toggle(value, "", on, {
                    // A new collection is built with plus or minus and assigned back, so the
                    // change goes through the prefs setter instead of mutating the held value in
                    // place.
                    prefs.sbCategories = if (it) prefs.sbCategories + key else prefs.sbCategories - key
                })
            }
        }

        Group("Início e busca")
        Toggle("Esconder Shorts", "Tira os vídeos curtos do início, da busca e dos relacionados", prefs.hideShorts, { prefs.hideShorts = it })
        Toggle("Mostrar \"não gostei\"", "Número estimado pelo Return YouTube Dislike", prefs.showDislikes, { prefs.showDislikes = it })
        BlockedSettings(main)

        Group("Downloads")
        Toggle("Perguntar sempre", "Mostra as opções antes de cada download", prefs.askEveryTime, { prefs.askEveryTime = it })
        Choice("Formato de áudio padrão") {
            for ((key, label) in listOf("mp3" to "MP3", "m4a" to "M4A", "opus" to "OPUS", "original" to "Original")) {
                Pill(label, prefs.audioFormat == key, { prefs.audioFormat = key })
            }
        }
        // The bitrate choice is shown only for mp3. audioKbps keeps its last value while another
        // format is selected.
        if (prefs.audioFormat == "mp3") {
            Choice("Qualidade do MP3") {
                for (k in listOf(128, 192, 256, 320)) {
                    // The number and its unit are passed separately, for example "192" with suffix
                    // "kbps".
                    Pill(k.toString(), prefs.audioKbps == k, { prefs.audioKbps = k }, suffix = "kbps")
                }
            }
        }
        Choice("Qualidade de vídeo padrão") {
            // Height 0 is paired with the "Melhor" label, so it is a stored choice just like the
            // real heights.
            for ((h, label) in listOf(
                0 to "Melhor",
                2160 to "4K",
                1440 to "1440p",
                1080 to "1080p",
                720 to "720p",
                480 to "480p",
                360 to "360p"
            )) {
                Pill(label, prefs.videoHeight == h, { prefs.videoHeight = h })
            }
        }
        Choice("Formato de vídeo", "MKV guarda 1440p/4K sem perder qualidade; MP4 toca em tudo") {
            Pill("MP4", prefs.videoContainer == "mp4", { prefs.videoContainer = "mp4" })
            Pill("MKV", prefs.videoContainer == "mkv", { prefs.videoContainer = "mkv" })
        }
        Toggle("Capa e informações", "Embute miniatura, canal e título no arquivo", prefs.embedThumb, { prefs.embedThumb = it })
        Toggle("Legendas nos vídeos", "Português e inglês, quando existirem", prefs.embedSubs, { prefs.embedSubs = it })
        Toggle("Cortar patrocínio do arquivo", "SponsorBlock no download: o trecho marcado nem entra no vídeo", prefs.sponsorBlock, { prefs.sponsorBlock = it })
        Toggle("Download acelerado", "aria2c com várias conexões ao mesmo tempo", prefs.aria2, { prefs.aria2 = it })
        Toggle("Só no Wi-Fi", "Downloads esperam o Wi-Fi pra começar", prefs.wifiOnly, { prefs.wifiOnly = it })

        Group("Motor de download")
        // ytEngine holds either "direto" or "ytdlp"; these two pills are the only writers shown
        // here.
        Choice(
            "Downloads do YouTube",
            "Direto usa o mesmo caminho do player e o FFmpeg do app; se falhar, o yt-dlp entra sozinho"
        ) {
            Pill(
                "Direto",
                prefs.ytEngine == "direto",
                { prefs.ytEngine = "direto" }
            )
            Pill(
                "Só yt-dlp",
                prefs.ytEngine == "ytdlp",
                { prefs.ytEngine = "ytdlp" }
            )
        }
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
            // Falls back to "carregando..." while the collected version is still null.
            Text("yt-dlp ${ytdlp ?: "carregando..."}", style = MaterialTheme.typography.titleMedium)
            Text(
                "Atualiza sozinho uma vez por dia. Se os downloads começarem a falhar, toque aqui pra forçar.",
                color = Cores.TextoFraco,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Pill("Estável", prefs.updateChannel == "stable", { prefs.updateChannel = "stable" })
                Pill("Nightly", prefs.updateChannel == "nightly", { prefs.updateChannel = "nightly" })
                Spacer(Modifier.weight(1f))
                // updating is set before the coroutine starts, so the button disables on the same
                // frame. It is reset only after atualizarYtDlp returns.
                Button(
                    onClick = {
                        updating = true
                        scope.launch {
                            // The channel is read when the coroutine runs. Switching pills
                            // afterwards does not change an update already in progress.
                            main.atualizarYtDlp(prefs.updateChannel)
                            updating = false
                        }
                    },
                    enabled = !updating,
                    colors = ButtonDefaults.buttonColors(containerColor = Cores.Acento)
                ) {
                    // While updating, an 18dp spinner replaces the label, so the button keeps
                    // roughly its size.
                    if (updating) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Cores.Fundo,
                            strokeWidth = 2.dp
                        )
                    } else {
                        TextoLinha("Atualizar")
                    }
                }
            }
        }

        Group("Atualizações")
        Toggle("Procurar atualizações", "Ao abrir o app, confere se saiu versão nova", prefs.procurarAtualizacao, { prefs.procurarAtualizacao = it })
        if (prefs.procurarAtualizacao) {
            Toggle(
                "Baixar sozinho no Wi-Fi",
                "Achou versão nova: já baixa, só falta tocar em Instalar",
                prefs.baixarAtualizacao,
                { prefs.baixarAtualizacao = it }
            )
        }
        LimparInstaladores(Modifier.padding(horizontal = 20.dp, vertical = 8.dp))

        Group("Sobre")
        val update = main.graph.update
        // estado is collected here, inside the column, so only this section's reads depend on
        // update progress.
        val estado by update.estado.collectAsState()
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
            Text("NX Vídeos 0.3.1", style = MaterialTheme.typography.titleMedium)
            // Maps every update state to a status line and a colour. For Baixando with progresso
            // 0.426, the percentage is (0.426 * 100).toInt() = 42, because the conversion
            // truncates instead of rounding.
            val (statusLine, statusCor) = when (val st = estado) {
                AppUpdate.Estado.Nunca -> "Ainda não conferido" to Cores.TextoFraco
                AppUpdate.Estado.Verificando -> "Conferindo se tem versão nova..." to Cores.TextoFraco
                AppUpdate.Estado.EmDia -> "Você está na versão mais recente" to Cores.Ok
                is AppUpdate.Estado.Disponivel ->
                    "Versão ${st.v.nome} disponível" +
                        (if (st.v.data.isNotBlank()) " (${st.v.data})" else "") to Cores.Acento
                is AppUpdate.Estado.Baixando ->
                    "Baixando a ${st.v.nome}... ${(st.progresso * 100).toInt()}%" to Cores.Acento
                is AppUpdate.Estado.Pronta ->
                    "Versão ${st.v.nome} baixada, pronta pra instalar" to Cores.Acento
                is AppUpdate.Estado.Falhou -> st.motivo to Cores.Erro
            }
            Text(statusLine, color = statusCor, style = MaterialTheme.typography.bodyMedium)
            // A release is known for every state that carries one, including Falhou. So after a
            // failed attempt, the button offers "Baixar e instalar" again instead of "Verificar".
            val releaseAtual = when (val st = estado) {
                is AppUpdate.Estado.Disponivel -> st.v
                is AppUpdate.Estado.Baixando -> st.v
                is AppUpdate.Estado.Pronta -> st.v
                is AppUpdate.Estado.Falhou -> st.v
                else -> null
            }
            // Non-null only while downloading; it feeds the progress bar below with the same
            // progresso value the status line shows.
            val baixando = estado as? AppUpdate.Estado.Baixando
            if (baixando != null) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { baixando.progresso },
                    modifier = Modifier.fillMaxWidth(),
                    color = Cores.Acento,
                    trackColor = Cores.Superficie2
                )
            }
            // takeIf turns an empty notes list into null, so neither the spacer nor any bullet
            // lines are drawn for it.
            val notas = releaseAtual?.novidades?.takeIf { it.isNotEmpty() }
            if (notas != null) {
                Spacer(Modifier.height(8.dp))
                for (linha in notas) {
                    Text("· $linha", color = Cores.TextoFraco, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The button is disabled while a check or a download is running; every other state
                // leaves it tappable.
                val ocupado = estado == AppUpdate.Estado.Verificando || estado is AppUpdate.Estado.Baixando
                // With a known release, the tap goes to main.atualizarApp with the current
                // context. Otherwise it launches update.verificar in the screen's scope.
                Button(
                    onClick = {
                        if (releaseAtual != null) main.atualizarApp(context)
                        else scope.launch { update.verificar() }
                    },
                    enabled = !ocupado,
                    colors = ButtonDefaults.buttonColors(containerColor = Cores.Acento)
                ) {
                    if (ocupado) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Cores.Fundo,
                            strokeWidth = 2.dp
                        )
                    } else {
                        // Pronta is tested first because it also has a release. Pronta shows
                        // "Instalar", Disponivel and Falhou show "Baixar e instalar", and Nunca,
                        // Verificando and EmDia show "Verificar".
                        TextoLinha(
                            when {
                                estado is AppUpdate.Estado.Pronta -> "Instalar"
                                releaseAtual != null -> "Baixar e instalar"
                                else -> "Verificar"
                            }
                        )
                    }
                }
                // This link stays enabled in every state, even while a check or download keeps the
                // main button disabled.
                TextButton(onClick = { update.abrirPagina(context) }) {
                    Text("Ver página")
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "Downloads: Filmes/NX Videos e Música/NX Videos",
                color = Cores.TextoFraco,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Draws a section header as uppercased accent text. The 26dp top padding is what visually
 * separates one section from the previous rows.
 */
@Composable
private fun Group(label: String) {
    Text(
        label.uppercase(),
        modifier = Modifier.padding(start = 20.dp, top = 26.dp, bottom = 4.dp),
        color = Cores.Acento,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Holds no state of its own. Both the row click and the Switch call onChange, the row with !value
 * and the Switch with its new checked value. The switch moves only when the caller recomposes with
 * the updated value.
 */
@Composable
private fun Toggle(title: String, subtitle: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!value) }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // An empty subtitle omits the second line entirely, as the SponsorBlock category rows
            // rely on.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, color = Cores.TextoFraco, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = value,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Cores.Acento
            )
        )
    }
}

/**
 * The title and optional subtitle sit above a Row that scrolls horizontally, so pill sets wider
 * than the screen scroll sideways. Padding is applied after horizontalScroll, so the 20dp inset
 * scrolls with the pills.
 */
@Composable
private fun Choice(title: String, subtitle: String? = null, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Text(title, modifier = Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleMedium)
        if (subtitle != null) {
            Text(
                subtitle,
                modifier = Modifier.padding(horizontal = 20.dp),
                color = Cores.TextoFraco,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            content()
        }
    }
}

/**
 * Lists the library's blocked entries and lets the user add a word or remove any entry. Both
 * changes are suspend calls on the view model launched in this composable's scope; the list
 * updates when the blocked flow emits again.
 */
@Composable
private fun BlockedSettings(model: MainViewModel) {
    // Starts as an empty list until the flow's first emission, so no entries show for that first
    // frame.
    val bloqueados by model.graph.library.blocked.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    // Text buffer for the word being typed; it lives only as long as this composable stays in
    // composition.
    var nova by remember { mutableStateOf("") }
    Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
        Text("Bloqueados", style = MaterialTheme.typography.titleMedium)
        Text(
            "Canais (pelo menu de qualquer vídeo) e palavras no título",
            color = Cores.TextoFraco,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = nova,
                onValueChange = { nova = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Palavra") },
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = {
                    val t = nova
                    nova = ""
                    if (t.isNotBlank()) scope.launch { model.bloquear(t) }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Cores.Acento)
            ) {
                Text("Bloquear")
            }
        }
        for (b in bloqueados) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keys starting with "c:" are labelled as channels; every other key is shown as a
                // word.
                val tipo = if (b.key.startsWith("c:")) "Canal: " else "Palavra: "
                Text(
                    tipo + b.label,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The whole entry b is handed to desbloquear, not just its label.
                TextButton(onClick = { scope.launch { model.desbloquear(b) } }) {
                    Text("Remover")
                }
            }
        }
    }
}
