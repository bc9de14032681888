package com.ixdadex.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Preferências persistidas (SharedPreferences) + um sinal reativo `version` que
 * incrementa ao alterar a maioria das chaves — a UI observa `version` e recompõe.
 */
class Prefs(context: Context) {
    /**
     * All settings share this one private file, so no key name may be reused across sections.
     */
    private val sp = context.getSharedPreferences("ajustes", Context.MODE_PRIVATE)

    /**
     * Every put helper adds one, even when the value is unchanged, so each write yields a new
     * value and observers are always notified.
     */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version

    private fun str(k: String, def: String) = sp.getString(k, def) ?: def
    /**
     * `edit` defaults to apply(): the in-memory value changes at once and the disk write happens
     * later, so a reader woken by the bump already sees the new value.
     */
    private fun putStr(k: String, v: String) {
        sp.edit { putString(k, v) }
        _version.update { it + 1 }
    }

    private fun bool(k: String, def: Boolean) = sp.getBoolean(k, def)
    private fun putBool(k: String, v: Boolean) {
        sp.edit { putBoolean(k, v) }
        _version.update { it + 1 }
    }

    private fun int_(k: String, def: Int) = sp.getInt(k, def)
    private fun putInt(k: String, v: Int) {
        sp.edit { putInt(k, v) }
        _version.update { it + 1 }
    }

    // ── Reprodução / rede ───────────────────────────────────────────────────────────────────
    /** Qualidade máxima em Wi-Fi, em pixels de altura. */
    var qualityWifi: Int
        get() = int_("q_wifi", 1080)
        set(v) = putInt("q_wifi", v)
    var qualityData: Int
        get() = int_("q_dados", 480)
        set(v) = putInt("q_dados", v)
    var defaultSpeed: Float
        get() = sp.getFloat("speed", 1f)
        /**
         * There is no float helper, so this writes inline but still bumps `version` like the others.
         */
        set(v) { sp.edit { putFloat("speed", v) }; _version.update { it + 1 } }
    var autoplay: Boolean
        get() = bool("autoplay", true)
        set(v) = putBool("autoplay", v)
    var resume: Boolean
        get() = bool("resume", true)
        set(v) = putBool("resume", v)
    /** Continuar tocando em segundo plano. */
    var backgroundPlay: Boolean
        get() = bool("background", true)
        set(v) = putBool("background", v)
    /** Entrar em picture-in-picture automaticamente. */
    var autoPip: Boolean
        get() = bool("auto_pip", true)
        set(v) = putBool("auto_pip", v)
    var gestures: Boolean
        get() = bool("gestures", true)
        set(v) = putBool("gestures", v)
    /** Modo de rotação da tela (padrão "celular"). */
    var giro: String
        get() = str("giro", "celular")
        set(v) = putStr("giro", v)
    /** Tamanho do salto de busca (segundos). */
    var seekStepSec: Int
        get() = int_("seek_step", 10)
        set(v) = putInt("seek_step", v)
    /** Preferir o yt-dlp para carregar o vídeo. Desligado por padrão. */
    var preferYtDlpPlayback: Boolean
        get() = bool("ytdlp_playback", false)
        set(v) = putBool("ytdlp_playback", v)
    /** Modo offline. */
    var offlineMode: Boolean
        get() = bool("offline_mode", false)
        set(v) = putBool("offline_mode", v)
    /** Idioma preferido da legenda. */
    var subtitleLang: String
        get() = str("sub_lang", "")
        set(v) = putStr("sub_lang", v)

    // ── SponsorBlock & RYD ──────────────────────────────────────────────────────────────────
    var sponsorBlockOn: Boolean
        get() = bool("sb_on", true)
        set(v) = putBool("sb_on", v)
    var sbCategories: Set<String>
        get() = str("sb_cats", SponsorBlock.DEFAULT.joinToString(",")).split(',').filter { it.isNotBlank() }.toSet()
        set(v) = putStr("sb_cats", v.joinToString(","))
    var showDislikes: Boolean
        get() = bool("ryd", true)
        set(v) = putBool("ryd", v)

    // ── Conteúdo ────────────────────────────────────────────────────────────────────────────
    /** Esconder Shorts. Desligado por padrão. */
    var hideShorts: Boolean
        get() = bool("hide_shorts", false)
        set(v) = putBool("hide_shorts", v)
    /** Marca do que já foi importado para as inscrições. */
    var subsImportedFor: String
        get() = str("subs_imported", "")
        set(v) = putStr("subs_imported", v)

    // ── Buscas recentes ─────────────────────────────────────────────────────────────────────
    /** As últimas buscas (até 20), da mais nova para a mais antiga. */
    fun getSearchHistory(): List<String> =
        str("search_hist", "").split('\n').filter { it.isNotBlank() }

    /**
     * Moves the query to the front and drops older entries that differ only by case. The new
     * spelling wins. Example: ["Cats", "dogs"] plus " cats " gives ["cats", "dogs"].
     */
    fun rememberSearch(q: String) {
        val termo = q.trim()
        // Blank or whitespace-only queries are never stored.
        if (termo.isEmpty()) return
        val lista = listOf(termo) + getSearchHistory().filterNot { it.equals(termo, ignoreCase = true) }
        setSearchHistory(lista.take(20))
    }

    /**
     * The cap is applied here too, so callers passing a longer list are trimmed to 20.
     */
    fun setSearchHistory(v: List<String>) = putStr("search_hist", v.take(20).joinToString("\n"))

    /** Tira uma busca do histórico, sem olhar maiúsculas. */
    fun removeSearch(q: String) = setSearchHistory(getSearchHistory().filterNot { it.equals(q, ignoreCase = true) })

    // ── Downloads / yt-dlp ─────────────────────────────────────────────────────────────────
    /** Mostrar o seletor de qualidade ao baixar. */
    var askEveryTime: Boolean
        get() = bool("ask_every_time", true)
        set(v) = putBool("ask_every_time", v)
    /** Último tipo escolhido no seletor: vídeo (true) ou música (false). */
    var lastKindVideo: Boolean
        get() = bool("last_kind_video", true)
        set(v) = putBool("last_kind_video", v)
    /** Formato/bitrate de áudio. */
    var audioFormat: String
        get() = str("audio_format", "mp3")
        set(v) = putStr("audio_format", v)
    var audioKbps: Int
        get() = int_("audio_kbps", 320)
        set(v) = putInt("audio_kbps", v)
    /** Altura de vídeo padrão. */
    var videoHeight: Int
        get() = int_("video_h", 1080)
        set(v) = putInt("video_h", v)
    var videoContainer: String
        get() = str("video_container", "mp4")
        set(v) = putStr("video_container", v)
    var embedThumb: Boolean
        get() = bool("embed_thumb", true)
        set(v) = putBool("embed_thumb", v)
    var embedSubs: Boolean
        get() = bool("embed_subs", false)
        set(v) = putBool("embed_subs", v)
    var sponsorBlock: Boolean
        get() = bool("sponsorblock", false)
        set(v) = putBool("sponsorblock", v)
    /** aria2c como downloader externo do yt-dlp. */
    var aria2: Boolean
        get() = bool("aria2", false)
        set(v) = putBool("aria2", v)
    var wifiOnly: Boolean
        get() = bool("wifi_only", false)
        set(v) = putBool("wifi_only", v)

    // ── Atualizações ───────────────────────────────────────────────────────────────────────
    /** Procurar atualizações. */
    var procurarAtualizacao: Boolean
        get() = bool("procurar_atualizacao", true)
        set(v) = putBool("procurar_atualizacao", v)
    /** Baixar as atualizações em segundo plano. */
    var baixarAtualizacao: Boolean
        get() = bool("baixar_atualizacao", true)
        set(v) = putBool("baixar_atualizacao", v)
    /** Até qual número as Novidades já foram vistas. */
    var novidadesVistas: Int
        get() = int_("novidades_vistas", 0)
        /**
         * Written without bumping `version`, so marking news as seen does not recompose the UI.
         */
        set(v) {
            sp.edit { putInt("novidades_vistas", v) }
            // Não dispara o Flow de `version`.
        }
    /** Qual mecanismo o app usa para o YouTube (padrão "direto"). */
    var ytEngine: String
        get() = str("yt_engine", "direto")
        set(v) = putStr("yt_engine", v)

    /** Quando o yt-dlp foi atualizado pela última vez (0 = nunca). */
    var lastYtdlpUpdate: Long
        get() = sp.getLong("ytdlp_last_update", 0)
        /**
         * Also written without bumping `version`.
         */
        set(v) { sp.edit { putLong("ytdlp_last_update", v) } }
    /** Canal de atualização em uso (padrão `stable`). */
    var updateChannel: String
        get() = str("update_channel", "stable")
        set(v) = putStr("update_channel", v)
}
