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
    fun getQualityWifi() = int_("q_wifi", 1080)
    fun setQualityWifi(v: Int) = putInt("q_wifi", v)
    fun getQualityData() = int_("q_dados", 480)
    fun setQualityData(v: Int) = putInt("q_dados", v)
    fun getDefaultSpeed() = sp.getFloat("speed", 1f)
    /**
     * There is no float helper, so this writes inline but still bumps `version` like the others.
     */
    fun setDefaultSpeed(v: Float) { sp.edit { putFloat("speed", v) }; _version.update { it + 1 } }
    fun getAutoplay() = bool("autoplay", true)
    fun setAutoplay(v: Boolean) = putBool("autoplay", v)
    fun getResume() = bool("resume", true)
    fun setResume(v: Boolean) = putBool("resume", v)
    /** Continuar tocando em segundo plano. */
    fun getBackgroundPlay() = bool("background", true)
    fun setBackgroundPlay(v: Boolean) = putBool("background", v)
    /** Entrar em picture-in-picture automaticamente. */
    fun getAutoPip() = bool("auto_pip", true)
    fun setAutoPip(v: Boolean) = putBool("auto_pip", v)
    fun getGestures() = bool("gestures", true)
    fun setGestures(v: Boolean) = putBool("gestures", v)
    /** Modo de rotação da tela (padrão "celular"). */
    fun getGiro() = str("giro", "celular")
    fun setGiro(v: String) = putStr("giro", v)
    /** Tamanho do salto de busca (segundos). */
    fun getSeekStepSec() = int_("seek_step", 10)
    fun setSeekStepSec(v: Int) = putInt("seek_step", v)
    /** Preferir o yt-dlp para carregar o vídeo. Desligado por padrão. */
    fun getPreferYtDlpPlayback() = bool("ytdlp_playback", false)
    fun setPreferYtDlpPlayback(v: Boolean) = putBool("ytdlp_playback", v)
    /** Modo offline. */
    fun getOfflineMode() = bool("offline_mode", false)
    fun setOfflineMode(v: Boolean) = putBool("offline_mode", v)
    /** Idioma preferido da legenda. */
    fun getSubtitleLang() = str("sub_lang", "")
    fun setSubtitleLang(v: String) = putStr("sub_lang", v)

    // ── SponsorBlock & RYD ──────────────────────────────────────────────────────────────────
    fun getSponsorBlockOn() = bool("sb_on", true)
    fun setSponsorBlockOn(v: Boolean) = putBool("sb_on", v)
    fun getSbCategories(): Set<String> =
        str("sb_cats", SponsorBlock.DEFAULT.joinToString(",")).split(',').filter { it.isNotBlank() }.toSet()
    fun setSbCategories(v: Set<String>) = putStr("sb_cats", v.joinToString(","))
    fun getShowDislikes() = bool("ryd", true)
    fun setShowDislikes(v: Boolean) = putBool("ryd", v)

    // ── Conteúdo ────────────────────────────────────────────────────────────────────────────
    /** Esconder Shorts. Desligado por padrão. */
    fun getHideShorts() = bool("hide_shorts", false)
    fun setHideShorts(v: Boolean) = putBool("hide_shorts", v)
    /** Marca do que já foi importado para as inscrições. */
    fun getSubsImportedFor() = str("subs_imported", "")
    fun setSubsImportedFor(v: String) = putStr("subs_imported", v)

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

    // ── Downloads / yt-dlp ─────────────────────────────────────────────────────────────────
    /** Mostrar o seletor de qualidade ao baixar. */
    fun getAskEveryTime() = bool("ask_every_time", true)
    fun setAskEveryTime(v: Boolean) = putBool("ask_every_time", v)
    /** Último tipo escolhido no seletor: vídeo (true) ou música (false). */
    fun getLastKindVideo() = bool("last_kind_video", true)
    fun setLastKindVideo(v: Boolean) = putBool("last_kind_video", v)
    /** Formato/bitrate de áudio. */
    fun getAudioFormat() = str("audio_format", "mp3")
    fun setAudioFormat(v: String) = putStr("audio_format", v)
    fun getAudioKbps() = int_("audio_kbps", 320)
    fun setAudioKbps(v: Int) = putInt("audio_kbps", v)
    /** Altura de vídeo padrão. */
    fun getVideoHeight() = int_("video_h", 1080)
    fun setVideoHeight(v: Int) = putInt("video_h", v)
    fun getVideoContainer() = str("video_container", "mp4")
    fun setVideoContainer(v: String) = putStr("video_container", v)
    fun getEmbedThumb() = bool("embed_thumb", true)
    fun setEmbedThumb(v: Boolean) = putBool("embed_thumb", v)
    fun getEmbedSubs() = bool("embed_subs", false)
    fun setEmbedSubs(v: Boolean) = putBool("embed_subs", v)
    fun getSponsorBlock() = bool("sponsorblock", false)
    fun setSponsorBlock(v: Boolean) = putBool("sponsorblock", v)
    /** aria2c como downloader externo do yt-dlp. */
    fun getAria2() = bool("aria2", false)
    fun setAria2(v: Boolean) = putBool("aria2", v)
    fun getWifiOnly() = bool("wifi_only", false)
    fun setWifiOnly(v: Boolean) = putBool("wifi_only", v)

    // ── Atualizações ───────────────────────────────────────────────────────────────────────
    /** Procurar atualizações. */
    fun getProcurarAtualizacao() = bool("procurar_atualizacao", true)
    fun setProcurarAtualizacao(v: Boolean) = putBool("procurar_atualizacao", v)
    /** Baixar as atualizações em segundo plano. */
    fun getBaixarAtualizacao() = bool("baixar_atualizacao", true)
    fun setBaixarAtualizacao(v: Boolean) = putBool("baixar_atualizacao", v)
    /** Até qual número as Novidades já foram vistas. */
    fun getNovidadesVistas() = int_("novidades_vistas", 0)
    /**
     * Written without bumping `version`, so marking news as seen does not recompose the UI.
     */
    fun setNovidadesVistas(v: Int) {
        sp.edit { putInt("novidades_vistas", v) }
        // Não dispara o Flow de `version`.
    }
    /** Qual mecanismo o app usa para o YouTube (padrão "direto"). */
    fun getYtEngine() = str("yt_engine", "direto")
    fun setYtEngine(v: String) = putStr("yt_engine", v)

    /** Quando o yt-dlp foi atualizado pela última vez (0 = nunca). */
    fun getLastYtdlpUpdate(): Long = sp.getLong("ytdlp_last_update", 0)
    /**
     * Also written without bumping `version`.
     */
    fun setLastYtdlpUpdate(v: Long) { sp.edit { putLong("ytdlp_last_update", v) } }
    /** Canal de atualização em uso (padrão `stable`). */
    fun getUpdateChannel() = str("update_channel", "stable")
    fun setUpdateChannel(v: String) = putStr("update_channel", v)
}
