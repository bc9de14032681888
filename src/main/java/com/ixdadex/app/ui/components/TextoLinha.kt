package com.ixdadex.app.ui.components

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These markers stay distinct from a fitted size only while fontSize is above zero.
 */
private const val GIRAR = 0f // não coube nem no mínimo → marquee
private const val SEM_MEDIDA = -1f // ainda não calculado

val paddingLado: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 8.dp)

/**
 * Texto em UMA linha que SÓ reduz a fonte se não couber — nunca corta com "…".
 * Se, mesmo no tamanho mínimo, ainda não couber, vira marquee (rolagem
 * contínua) automaticamente. A redução faz UM snap (state único por
 * `remember(texto, style)`) em vez de reduzir passo a passo.
 *
 * @param weight força o peso da fonte (ex.: FontWeight.SemiBold).
 * @param minFontSize menor fonte aceitável antes de virar marquee.
 */
@Composable
fun TextoLinha(texto: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified, style: TextStyle = LocalTextStyle.current, weight: FontWeight? = null, align: TextAlign? = null, minFontSize: TextUnit = 9.sp) {
    val measurer = rememberTextMeasurer()
    val style = style.merge(TextStyle(fontWeight = weight))
    // Non-sp sizes such as em or Unspecified start from 14.
    val base = if (style.fontSize.isSp) style.fontSize.value else 14f
    val min = minFontSize.value // menor fonte aceitável antes de virar marquee
    // Keyed on text and style, so either change resets to unmeasured and fits again.
    var size by remember(texto, style) { mutableStateOf(SEM_MEDIDA) } // -1: ainda não calculado
    // Once marquee is on, fitting stops, so it stays until text or style changes.
    val scroll = size == GIRAR // só rola quando até o mínimo não couber
    Text(
        texto,
        color = color,
        maxLines = 1,
        softWrap = false,
        style = style,
        textAlign = align,
        fontSize = when {
            size == SEM_MEDIDA -> base.sp // 1º layout: tenta no tamanho original
            size == GIRAR -> min.sp // não cabia nem no mínimo → marquee no mínimo
            else -> size.sp
        },
        modifier = modifier
            .then(if (scroll) Modifier.basicMarquee(iterations = Int.MAX_VALUE) else Modifier)
            .drawWithContent { if (size != SEM_MEDIDA) drawContent() }, // evita flash no tamanho base
        onTextLayout = { r ->
            val maxW = r.layoutInput.constraints.maxWidth
            if (!scroll) {
                // Unbounded width leaves nothing to fit against, so the first pass settles on
                // base.
                if (maxW != Constraints.Infinity) {
                    // Steps down 1 sp from base: base 14, min 9 tries 14, 13 … 9; base 14.5 stops
                    // at 9.5.
                    val fit = generateSequence(base) { it - 1f }
                        .takeWhile { it >= min }
                        .firstOrNull { measurer.measure(texto, style.copy(fontSize = it.sp), softWrap = false, maxLines = 1).size.width <= maxW }
                    val target = fit ?: GIRAR
                    // Writing only on change ends the layout, state change, relayout cycle.
                    if (target != size) size = target
                } else if (size == SEM_MEDIDA) {
                    size = base
                }
            }
        },
    )
}
