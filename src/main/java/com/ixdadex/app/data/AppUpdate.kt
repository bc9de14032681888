package com.ixdadex.app.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Atualização pelo site de download: confere se há versão nova, baixa o APK para o
 * cache do app, confere o SHA-256 e abre o instalador do sistema.
 */
class AppUpdate(context: Context, private val http: OkHttpClient, private val prefs: Prefs) {

    /** Em que ponto está a atualização. */
    sealed interface Estado {
        /** Ainda não conferiu nada nesta execução. */
        data object Nunca : Estado
        data object Verificando : Estado
        /** Já está na versão mais recente. */
        data object EmDia : Estado
        /** Há versão nova, ainda não baixada. */
        data class Disponivel(val v: NovaVersao) : Estado
        /**
         * progresso goes from 0f to 1f in steps of 0.01.
         */
        data class Baixando(val v: NovaVersao, val progresso: Float) : Estado
        /** Baixada e pronta para instalar. */
        data class Pronta(val v: NovaVersao, val arquivo: File) : Estado
        /**
         * v is null when the version check itself failed.
         */
        data class Falhou(val motivo: String, val v: NovaVersao? = null) : Estado
    }

    companion object {
        /** O site principal. */
        const val SITE = "https://updates.example"
        /** Site reserva, usado quando o principal não responde. */
        const val SITE_RESERVA = "https://updates-backup.example"
    }

    private val app = context.applicationContext
    private val _estado = MutableStateFlow<Estado>(Estado.Nunca)
    val estado: StateFlow<Estado> = _estado
    val confirmacao = MutableStateFlow<Intent?>(null)

    /** Preenchido quando falta a permissão de instalar: ao voltar do ajuste, a instalação
     * continua de onde parou em vez de pedir o download de novo. */
    private var instalarAoVoltar: File? = null

    /** ABI do aparelho; escolhe qual APK baixar. */
    private val abi = if (Build.SUPPORTED_64_BIT_ABIS.any { it.startsWith("arm64") }) "arm64" else "armv7"
    /** De qual site está vindo o boletim em uso — é por esse que o APK é baixado também. */
    private var site = SITE
    private val pasta: File get() = File(app.cacheDir, "atualizacao").apply { mkdirs() }

    /** Chamado ao abrir o app. Só conversa com a rede se o usuário deixou. */
    suspend fun aoAbrir() {
        limparVelhas()
        if (!prefs.procurarAtualizacao) return
        // Only Disponivel leads to a download; EmDia, Pronta and Falhou stop here.
        val versao = verificar() as? Estado.Disponivel ?: return
        if (prefs.baixarAtualizacao && app.isOnWifi()) baixar(versao.v)
    }

    /** Pergunta se há versão nova sem baixar nada. */
    suspend fun verificar(): Estado {
        val atual = _estado.value
        // A check already running or a download in progress is returned untouched, so a second
        // call never replaces Baixando with Verificando.
        if (atual == Estado.Verificando || atual is Estado.Baixando) return atual
        _estado.value = Estado.Verificando

        // Every error from buscar becomes Falhou; nothing is thrown to the caller.
        val novo = runCatching { buscar() }.fold(
            onSuccess = { versao ->
                when {
                    // 4 é o código desta versão.
                    versao.codigo <= 4 -> Estado.EmDia
                    // Já baixada de uma conferência anterior: usa sem baixar de novo.
                    arquivoDe(versao).let { it.exists() && confere(it, versao) } ->
                        Estado.Pronta(versao, arquivoDe(versao))
                    else -> Estado.Disponivel(versao)
                }
            },
            onFailure = { Estado.Falhou("Não deu pra conferir agora") },
        )
        _estado.value = novo
        return novo
    }

    /** Baixa o APK para a pasta do app. Guarda o progresso no estado para a tela mostrar. */
    suspend fun baixar(v: NovaVersao): Estado {
        // Only one download at a time; a second call just returns the running state.
        if (_estado.value is Estado.Baixando) return _estado.value
        _estado.value = Estado.Baixando(v, 0f)

        val destino = arquivoDe(v)
        // The download goes to a ".parte" file and only gets the final name after the hash
        // matches, so a file under the final name is always a complete, checked download. Leftover
        // ".parte" files are removed by limparVelhas.
        val parcial = File(pasta, "${destino.name}.parte")
        val feito = runCatching {
            withContext(Dispatchers.IO) {
                val resposta = http.newCall(Request.Builder().url(v.apk).build()).execute()
                resposta.use { r ->
                    if (!r.isSuccessful) error("HTTP ${r.code}")
                    val corpo = r.body ?: error("resposta vazia")
                    val total = corpo.contentLength()
                    var lido = 0L
                    var ultimoPorcento = -1
                    parcial.outputStream().use { saida ->
                        corpo.byteStream().use { entrada ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = entrada.read(buffer)
                                if (n < 0) break
                                saida.write(buffer, 0, n)
                                lido += n
                                // contentLength() is -1 when the size is unknown; then no progress
                                // is published and the state stays at 0f until the end.
                                if (total > 0) {
                                    // Atualiza o estado só quando o porcento muda.
                                    val porcento = (lido * 100 / total).toInt()
                                    if (porcento != ultimoPorcento) {
                                        ultimoPorcento = porcento
                                        _estado.value = Estado.Baixando(v, porcento / 100f)
                                    }
                                }
                            }
                        }
                    }
                    // Com o Content-Length conhecido, confere se veio tudo.
                    if (total > 0 && lido != total) error("download incompleto")
                }
                if (!confere(parcial, v)) error("arquivo corrompido")
                // The old file is removed first, since renameTo can fail when the target already
                // exists.
                destino.delete()
                if (!parcial.renameTo(destino)) error("não deu pra salvar")
            }
        }.fold(
            onSuccess = { Estado.Pronta(v, destino) },
            onFailure = {
                parcial.delete()
                Estado.Falhou("O download falhou. Tente de novo.", v)
            },
        )
        _estado.value = feito
        return feito
    }

    /**
     * Abre o instalador do sistema com o APK. Sem permissão para instalar, leva o
     * usuário à tela de ajustes, e a instalação é retomada em [retomar].
     */
    fun instalar(context: Context, arquivo: File): Boolean {
        val pm = app.packageManager
        // Returning false means the installer was not opened. The file is kept so retomar can
        // continue after the user grants the permission.
        if (!pm.canRequestPackageInstalls()) {
            instalarAoVoltar = arquivo
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${app.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            return false
        }
        val installer = pm.packageInstaller
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(app.packageName)
                setSize(arquivo.length())
            },
        )
        installer.openSession(id).use { sessao ->
            sessao.openWrite("nxmusic.apk", 0, arquivo.length()).use { saida ->
                arquivo.inputStream().use { it.copyTo(saida) }
                // Syncs the written bytes before commit hands the session to the system.
                sessao.fsync(saida)
            }
            // FLAG_MUTABLE é exigido pelo Android 12 para o sistema completar o intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            sessao.commit(
                PendingIntent.getBroadcast(app, id, Intent(app, ResultadoInstalacao::class.java), flags)
                    .intentSender,
            )
        }
        return true
    }

    /** Retoma uma instalação que estava esperando a permissão de instalar sozinho. */
    fun retomar(context: Context) {
        // The pending file is kept until the permission exists. It is cleared before installing,
        // so a second resume does not install twice.
        val arquivo = instalarAoVoltar ?: return
        if (!app.packageManager.canRequestPackageInstalls()) return
        instalarAoVoltar = null
        if (arquivo.exists()) runCatching { instalar(context, arquivo) }
            .onFailure { instalacaoFalhou("Não deu pra abrir o instalador") }
    }

    /** Abre no navegador o site em uso. */
    fun abrirPagina(context: Context) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(site)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * A instalação falhou. Tira o estado de "Pronta" — senão a tela oferece instalar de
     * novo o mesmo arquivo.
     */
    internal fun instalacaoFalhou(msg: String) {
        // The version is kept only when the failure follows a Pronta state.
        val v = (_estado.value as? Estado.Pronta)?.v
        _estado.value = Estado.Falhou(msg, v)
    }

    /** Nome do APK baixado: código da versão + ABI. */
    private fun arquivoDe(v: NovaVersao) = File(pasta, "NX-Videos-${v.codigo}-$abi.apk")

    /** Apaga downloads parciais e os de versões que não são mais novas. */
    private fun limparVelhas() {
        pasta.listFiles()?.forEach { f ->
            val versao = Regex("""NX-Videos-(\d+)-""").find(f.name)
                ?.groupValues?.get(1)?.toIntOrNull()
            // The pattern matches names from arquivoDe. Codes up to 4 are this version or older
            // and are no longer useful.
            if (f.name.endsWith(".parte") || (versao != null && versao <= 4)) f.delete()
        }
    }

    private fun confere(f: File, v: NovaVersao): Boolean {
        // An empty file or a bulletin without a hash never counts as a match, so such a download
        // always ends in Falhou.
        if (f.length() == 0L) return false
        if (v.sha256.isBlank()) return false
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { fis ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = fis.read(buffer)
                if (n < 0) break
                md.update(buffer, 0, n)
            }
        }
        // 32 digest bytes become 64 hex characters, compared ignoring case.
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        return hex.equals(v.sha256, ignoreCase = true)
    }

    /** Tenta o site principal e depois o reserva. Guarda em [site] o que respondeu,
     * para o boletim e o APK virem da mesma origem. */
    private suspend fun buscar(): NovaVersao = withContext(Dispatchers.IO) {
        var ultimo: Exception? = null
        // The backup is only tried after the main site fails. site changes only on success, so
        // after both fail it keeps its previous value.
        for (origem in listOf(SITE, SITE_RESERVA)) {
            try {
                val versao = buscarEm(origem)
                site = origem
                return@withContext versao
            } catch (e: Exception) {
                ultimo = e
            }
        }
        throw ultimo ?: IllegalStateException("sem site")
    }

    private fun buscarEm(base: String): NovaVersao {
        val resposta = http.newCall(
            Request.Builder().url("$base/versao.json").header("Cache-Control", "no-cache").build(),
        ).execute()
        resposta.use { r ->
            if (!r.isSuccessful) error("HTTP ${r.code}")
            // A missing "versao" or "codigo" throws here, which counts as a failure of this
            // origin, and the next one is tried.
            val json = JSONObject(r.body!!.string())
            val novidades = json.optJSONArray("novidades")
                ?.let { lista -> List(lista.length()) { i -> lista.getString(i) } }
                ?: emptyList()
            // Without an address for this ABI, a fixed relative path is used.
            val endereco = json.optJSONObject("apk")?.optString(abi)?.takeIf { it.isNotBlank() }
                ?: "baixar/NX-Videos-$abi.apk"
            return NovaVersao(
                nome = json.getString("versao"),
                codigo = json.getInt("codigo"),
                data = json.optString("data"),
                novidades = novidades,
                // Endereço relativo acompanha a origem que respondeu, e não o domínio: é
                // o que deixa o APK sair do mesmo servidor que mandou o boletim.
                apk = if (endereco.startsWith("http")) endereco else "$base/${endereco.trimStart('/')}",
                sha256 = json.optJSONObject("sha256")?.optString(abi).orEmpty(),
            )
        }
    }
}

/**
 * Projeta o Estado da atualização no aviso a mostrar; null quando não há aviso.
 */
fun avisoAtualizacao(e: AppUpdate.Estado): AvisoAtualizacao? = when (e) {
    is AppUpdate.Estado.Disponivel -> AvisoAtualizacao(
        "Atualização ${e.v.nome} disponível",
        e.v.novidades.firstOrNull() ?: "Toque pra baixar e instalar por cima",
        "Atualizar",
    )
    is AppUpdate.Estado.Baixando -> AvisoAtualizacao(
        "Baixando a ${e.v.nome}... ${(e.progresso * 100).toInt()}%",
        "Pode continuar usando o app",
        null,
        e.progresso,
    )
    is AppUpdate.Estado.Pronta -> AvisoAtualizacao(
        "Versão ${e.v.nome} pronta",
        "Toque pra instalar. Suas inscrições, listas e downloads continuam.",
        "Instalar",
    )
    is AppUpdate.Estado.Falhou -> e.v?.let {
        // A failure with no known version gives no notice; with one, its reason becomes the text
        // and the action offers a retry.
        AvisoAtualizacao("Atualização ${it.nome}", e.motivo, "Tentar")
    }
    else -> null
}
