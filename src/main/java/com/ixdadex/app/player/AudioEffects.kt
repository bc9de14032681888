package com.ixdadex.app.player

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.util.Log
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

/**
 * Equalizador 5 bandas + Bass Boost + Virtualizador (estéreo 3D) + reforço de volume, com
 * presets e persistência. Os efeitos do Android funcionam sobre um audio session id.
 */
class AudioEffects(context: Context) {

    private val sp: SharedPreferences =
        context.getSharedPreferences("equalizador", Context.MODE_PRIVATE)

    private var eq: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virt: Virtualizer? = null
    private var loud: LoudnessEnhancer? = null

    /** Centro das bandas do EQ em Hz (5 bandas típicas). */
    var bands: List<Int> = DEFAULT_BANDS
        private set

    /** Faixa de ganho de cada banda em dB. */
    var rangeDb = -15f..15f
        private set

    private val _available = MutableStateFlow(false)
    val available: StateFlow<Boolean> = _available

    /**
     * Runs during construction, so it relies on sp being declared above; moving sp below this line
     * would read it before it is initialized.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<EqState> = _state

    /** Ganho de reforço (LoudnessEnhancer), independente dos presets (0..1). */
    private val _boost = MutableStateFlow(0f)
    val boost: StateFlow<Float> = _boost

    /** Conecta os efeitos à sessão de áudio do player. */
    fun attach(sessionId: Int) {
        // Frees effects from any earlier session before creating new ones.
        release()
        runCatching {
            eq = Equalizer(0, sessionId).also { e ->
                bands = (0 until e.numberOfBands).map { e.getCenterFreq(it.toShort()) / 1000 }
                val r = e.bandLevelRange // [min, max] em mB
                // The range comes in millibels, so -1500..1500 mB becomes -15..15 dB.
                rangeDb = (r[0] / 100f)..(r[1] / 100f)
            }
            _available.value = true
        }.onFailure { Log.w(TAG, "equalizador indisponivel", it); _available.value = false }
        // Each effect is optional. A failure leaves it null, and apply() skips it.
        bassBoost = runCatching { BassBoost(0, sessionId) }.getOrNull()
        virt = runCatching { Virtualizer(0, sessionId) }.getOrNull()
        loud = runCatching { LoudnessEnhancer(sessionId) }.getOrNull()
        // Garante uma curva válida para o número de bandas desta sessão.
        if (_state.value.gains.size != bands.size) {
            // Saved gains may not match this session's band count. On first run "" parses to an
            // empty list, so the preset curve is rebuilt.
            _state.value = _state.value.copy(gains = presetGains(_state.value.preset))
        }
        apply()
    }

    fun release() {
        listOf(eq, bassBoost, virt, loud).forEach { runCatching { it?.release() } }
        eq = null; bassBoost = null; virt = null; loud = null
    }

    /** Atualiza o estado, aplica e persiste. */
    fun update(change: (EqState) -> EqState) {
        _state.value = change(_state.value)
        // Saves before applying, so the change persists even if apply() fails, since it swallows
        // errors.
        save()
        apply()
    }

    /** Ganho de reforço (0..1), somado ao reforço do preset no LoudnessEnhancer. */
    fun setBoost(v: Float) {
        _boost.value = v.coerceIn(0f, 1f)
        apply()
    }

    fun setPreset(name: String) = update { it.copy(preset = name, gains = presetGains(name), enabled = true) }

    fun setGain(band: Int, db: Float) = update {
        // An out-of-range band leaves the gains unchanged, but the preset still becomes
        // "Personalizado".
        val g = it.gains.toMutableList().also { l -> if (band in l.indices) l[band] = db.coerceIn(rangeDb) }
        it.copy(gains = g, preset = "Personalizado", enabled = true)
    }

    private fun apply() {
        val st = _state.value
        runCatching {
            eq?.let { e ->
                e.enabled = st.enabled
                st.gains.forEachIndexed { i, db ->
                    if (i < e.numberOfBands) {
                        // Converts dB to millibels, so 3.5 dB becomes 350.
                        e.setBandLevel(i.toShort(), (db * 100).toInt().toShort())
                    }
                }
            }
        }
        runCatching {
            bassBoost?.let { b ->
                b.enabled = st.enabled && st.bass > 0.01f
                // Maps strength 0..1 onto 0..1000, so 0.5 becomes 500.
                if (b.strengthSupported) b.setStrength((st.bass * 1000).toInt().toShort())
            }
        }
        runCatching {
            virt?.let { v ->
                v.enabled = st.enabled && st.virtualizer > 0.01f
                if (v.strengthSupported) v.setStrength((st.virtualizer * 1000).toInt().toShort())
            }
        }
        // LoudnessEnhancer soma o reforço do preset e o ganho global.
        runCatching {
            loud?.let { l ->
                val fromPreset = if (st.enabled) st.loudness * 1000f else 0f
                // Target gain is in millibels. With loudness 1 and boost 1 it is 1000 + 1200 =
                // 2200 mB; at 10 mB or less the effect is switched off.
                val gain = fromPreset + _boost.value * 1200f
                l.enabled = gain > 10f
                l.setTargetGain(gain.toInt())
            }
        }
    }

    /** Ganhos por banda do preset pedido, usando o ponto da curva base mais próximo (em escala log) de cada banda atual. */
    fun presetGains(name: String): List<Float> {
        // An unknown name uses the Normal curve, while the state keeps the requested name.
        val base = PRESETS[name] ?: PRESETS.getValue("Normal")
        return bands.map { freq ->
            val nearest = CURVE_FREQS.indices.minBy { abs(ln(CURVE_FREQS[it].toDouble()) - ln(max(freq.toDouble(), 20.0))) }
            base[nearest].coerceIn(rangeDb)
        }
    }

    private fun load(): EqState {
        val enabled = sp.getBoolean("enabled", false)
        val gains = sp.getString("gains", "")!!.split(',').mapNotNull { it.toFloatOrNull() }
        val preset = sp.getString("preset", "Normal")!!
        return EqState(enabled, gains, preset,
            bass = sp.getFloat("bass", 0f), virtualizer = sp.getFloat("virt", 0f), loudness = sp.getFloat("loud", 0f))
    }

    private fun save() {
        val s = _state.value
        sp.edit {
            putBoolean("enabled", s.enabled)
            putString("gains", s.gains.joinToString(","))
            putString("preset", s.preset)
            putFloat("bass", s.bass); putFloat("virt", s.virtualizer); putFloat("loud", s.loudness)
        }
    }

    companion object {
        private const val TAG = "AudioEffects"
        private val DEFAULT_BANDS = listOf(60, 230, 910, 3600, 14000)

        /** Curva base do EQ em dB sobre as bandas típicas (60 Hz, 230 Hz, 910 Hz, 3,6 kHz, 14 kHz). */
        private val CURVE_FREQS = listOf(60, 230, 910, 3600, 14000)

        /** Presets em dB sobre a curva base (60 Hz, 230 Hz, 910 Hz, 3,6 kHz, 14 kHz). */
        val PRESETS: Map<String, List<Float>> = linkedMapOf(
            "Normal" to listOf(0f, 0f, 0f, 0f, 0f),
            "Graves" to listOf(7f, 4f, 0f, 0f, 1f),
            "Batidão" to listOf(8f, 5f, -1f, 1f, 3f),
            "Pop" to listOf(-1f, 2f, 4f, 2f, -1f),
            "Rock" to listOf(5f, 3f, -1f, 3f, 5f),
            "Eletrônica" to listOf(6f, 3f, 0f, 2f, 5f),
            "Sertanejo" to listOf(2f, 1f, 2f, 3f, 2f),
            "Vocal" to listOf(-2f, 0f, 4f, 3f, 1f),
            "Acústico" to listOf(3f, 1f, 2f, 2f, 3f),
            "Agudos" to listOf(-1f, 0f, 0f, 3f, 6f),
            "Noturno" to listOf(3f, 2f, 0f, -2f, -4f),
        )
    }
}
