package com.ixdadex.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdadex.app.R
import com.ixdadex.app.data.Prefs
import com.ixdadex.app.ui.components.TextoLinha
import com.ixdadex.app.ui.theme.Cores

// Histórico "Novidades" — O que tem de novo

// Registro de cada versão lançada. Toda atualização entra como uma entrada nova
// no TOPO da lista, com as mudanças escritas de forma que a pessoa entenda sem
// precisar ser da área. Quem já atualizou descobre tudo o que perdeu de uma vez.
val historicoVersoes: List<Versao> = listOf(
    Versao(
        codigo = 4,
        nome = "0.3.1",
        data = "21/10/2026",
        itens = listOf(
            "Minimizar o vídeo agora vira uma janelinha flutuante: arraste pra onde quiser, jogue pro lado pra fechar e toque duas vezes pra voltar",
            "O app respeita o giro automático do celular: com ele desligado, a tela não gira sozinha",
            "Nova opção em Ajustes: Girar a tela (igual ao celular, sempre ou nunca)",
        ),
    ),
    Versao(
        codigo = 3,
        nome = "0.3.0",
        data = "21/10/2026",
        itens = listOf(
            "Atualiza por dentro do app: um toque baixa e instala, sem abrir o site",
            "Opção de procurar atualizações sozinho e de já baixar no Wi-Fi (Ajustes > Atualizações)",
            "Esta tela: depois de atualizar, o app mostra o que tem de novo",
            "Botão pra apagar os instaladores antigos que ficaram em Downloads",
        ),
    ),
    Versao(
        codigo = 2,
        nome = "0.2.0",
        data = "18/10/2026",
        itens = listOf(
            "Entrar com a sua conta: início, inscrições, histórico, curtidos e Assistir depois",
            "Abas Início, Shorts, Explorar, Inscrições e Você",
        ),
    ),
    Versao(
        codigo = 1,
        nome = "0.1.0",
        data = "18/10/2026",
        itens = listOf(
            "Primeira versão: player próprio, segundo plano, janela flutuante, tela cheia com gestos",
            "Pula patrocínio, capítulos na barra e retoma de onde parou",
        ),
    ),
)

/**
 * Diz se a tela de novidades deve aparecer agora.
 *
 * Regras:
 *  - quem acabou de instalar não vê (não teria o que comparar);
 *  - quem já tinha o app e acabou de passar a versão com novidades vê;
 *  - uma vez visto, não aparece de novo pra mesma versão.
 */
fun deveMostrarNovidades(context: Context, prefs: Prefs): Boolean {
    val vistas = prefs.novidadesVistas
    // This must equal the codigo of the top entry in historicoVersoes and the 4 used in
    // NovidadesTela. If it is lower than the top entry, that entry's screen never appears.
    val agora = 4
    // The stored value is overwritten with 4 before any check, so every call marks this version as
    // seen, whichever branch returns. A second call returns false, so call this once per decision
    // and keep the result.
    prefs.novidadesVistas = agora

    // A stored value above 4 also lands here, so it returns false.
    if (vistas >= agora) return false                 // já viu esta versão
    // A stored value of 0 is treated as never recorded. Any positive value below 4 means an older
    // version was already opened here.
    if (vistas > 0) return true                       // já era usuário: tem novidade pra mostrar
    // Primeira vez que a prefs existe. Se o app acabou de ser instalado, não mostra.
    val info = runCatching {
        // If the package lookup throws, runCatching yields null and the function returns false, so
        // the screen is skipped rather than crashing.
        context.packageManager.getPackageInfo(context.packageName, 0)
    }.getOrNull() ?: return false
    // On a fresh install both times are equal, so nothing is shown. If the app was updated from a
    // build that never wrote the pref, lastUpdateTime is later and the screen appears.
    return info.lastUpdateTime > info.firstInstallTime
}

@Composable
fun NovidadesTela(codigoAtual: Int, onFechar: () -> Unit) {
    // Só mostra o detalhe da versão em que a pessoa está agora; o resto fica
    // recolhido pra não empilhar tudo que ela já conhece.
    val atual = historicoVersoes.firstOrNull { it.codigo == 4 }
        ?: historicoVersoes.first()
    // As novidades de VERDADE: tudo que mudou entre a versão que a pessoa tinha
    // e esta.
    val novas = if (codigoAtual > 0) {
        // Only versions strictly between the one the person had and the current one go here. For
        // example, codigoAtual = 2 gives [0.3.0], and codigoAtual = 1 gives [0.3.0, 0.2.0]. If
        // codigoAtual is 0 or less, nothing is listed here and every older version goes to the
        // collapsed list.
        historicoVersoes.filter { it.codigo < atual.codigo && it.codigo > codigoAtual }
    } else emptyList()
    // Everything older than the current version that was not listed above. With codigoAtual = 2
    // this is [0.2.0, 0.1.0]. When it is empty, the toggle is not drawn.
    val anteriores = historicoVersoes.filter { it.codigo < atual.codigo && it !in novas }
    // Starts collapsed. Because this uses remember, it returns to collapsed whenever the
    // composition is rebuilt.
    var antigas by remember { mutableStateOf(false) }

    // Back closes the screen the same way as Continuar and the close icon.
    BackHandler(onBack = onFechar)

    // The remembered source is needed because indication is null, so the catch-all click shows no
    // ripple.
    val fonte = remember { MutableInteractionSource() }
    // Fundo ocupa a tela toda e engole qualquer toque: quem está aqui não
    // esbarra em nada atrás.
    Box(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = fonte, indication = null) { }
            .background(Cores.Fundo)
            .background(
                Brush.verticalGradient(
                    listOf(Cores.Acento.copy(alpha = 0.30f), Cores.Fundo.copy(alpha = 0f), Cores.Fundo.copy(alpha = 0f))
                )
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                // Mantém o conteúdo longe da barra de status e da barra de navegação.
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            // weight(1f) gives the scroll area only the height left over after the button, so
            // Continuar stays on screen however long the list is.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) { IconButton(onClick = onFechar) { Icon(Icons.Rounded.Close, contentDescription = null) } }

                Image(
                    painter = painterResource(R.drawable.logo_nx_video),
                    contentDescription = "NX Vídeos",
                    modifier = Modifier.height(64.dp),
                )

                Spacer(Modifier.height(26.dp))
                TextoLinha(
                    "ATUALIZADO PARA A ${atual.nome}",
                    color = Cores.AcentoEscuro,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(6.dp))
                Text("O que tem de novo", style = MaterialTheme.typography.displaySmall)

                Spacer(Modifier.height(22.dp))
                // Only the current version's items use the larger, highlighted bullet.
                atual.itens.forEach { Item(it, destaque = true) }

                // Versões que a pessoa pulou desde a que ela tinha.
                novas.forEach { versao ->
                    Spacer(Modifier.height(18.dp))
                    Text("Na ${versao.nome}", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(10.dp))
                    versao.itens.forEach { Item(it, destaque = false) }
                }

                // Versões ainda mais velhas vêm recolhidas; quem não precisa
                // não é obrigada a rolar por elas.
                if (anteriores.isNotEmpty()) {
                    Spacer(Modifier.height(18.dp))
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { antigas = !antigas }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextoLinha(
                            if (antigas) "Esconder versões anteriores" else "Ver versões anteriores",
                            color = Cores.Acento,
                        )
                        Icon(
                            if (antigas) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
                            contentDescription = null,
                            tint = Cores.Acento,
                        )
                    }
                    // Older versions are composed only while expanded. Only these entries show
                    // their date.
                    if (antigas) anteriores.forEach { versao ->
                        Spacer(Modifier.height(14.dp))
                        Text(
                            "${versao.nome}  ·  ${versao.data}",
                            style = MaterialTheme.typography.titleMedium,
                            color = Cores.TextoFraco,
                        )
                        Spacer(Modifier.height(8.dp))
                        versao.itens.forEach { Item(it, destaque = false) }
                    }
                }

                Spacer(Modifier.height(28.dp))
                LimparInstaladores()
                Spacer(Modifier.height(24.dp))
            }

            // Fica fixo no pé, fora da parte que rola.
            Button(
                onClick = onFechar,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp)
                    .height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Cores.Acento,
                    contentColor = Color.White,
                ),
            ) { Text("Continuar", fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun Item(texto: String, destaque: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns to the top, so the padding moves the dot down toward the first line of
        // text. The plain colour is built as a two-stop gradient so that both branches produce a
        // Brush.
        Box(
            Modifier
                .padding(top = 6.dp)
                .size(if (destaque) 10.dp else 7.dp)
                .clip(CircleShape)
                .background(
                    if (destaque) Brush.linearGradient(listOf(Cores.Acento, Cores.AcentoEscuro))
                    else Brush.linearGradient(listOf(Cores.TextoApagado, Cores.TextoApagado))
                ),
        )
        // The text takes whatever width is left after the dot and spacing, so long items wrap
        // instead of pushing out of the row.
        Text(
            texto,
            modifier = Modifier.width(0.dp).weight(1f),
            style = if (destaque) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
            color = if (destaque) Cores.Texto else Cores.TextoFraco,
        )
    }
}
