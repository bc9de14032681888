/*
 * Lays out the given categories as one full-width row of equal-width tiles. Each tile has a
 * horizontal gradient of its category colour, with a white icon and label. Tapping a tile calls
 * one of the two caller-supplied callbacks.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ixdadex.app.ui.components.TextoLinha

@Composable
internal fun CategoryRow(
    categories: List<Category>,
    openKiosk: (String, String) -> Unit,
    openSearch: (String?) -> Unit
) {

        // Each tile takes weight 1f, so the row's width is split evenly: two categories get half
        // each, and four get a quarter each.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // An empty list leaves only the padded outer row, with no tiles.
            categories.forEach { cat ->
                Row(
                    Modifier.weight(1f).height(64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            Brush.horizontalGradient(listOf(cat.color.copy(alpha = 0.85f), cat.color.copy(alpha = 0.35f)))
                        )
                        .clickable {
                            // A kiosk takes priority and is opened with the label as its title.
                            // Without one, the category's query is handed to search, even when
                            // that query is null.
                            if (cat.kiosk != null) openKiosk(cat.kiosk, cat.label) else openSearch(cat.query)
                        }
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The null content description leaves the icon unannounced, so the label next
                    // to it carries the meaning.
                    Icon(cat.icon, null, Modifier.size(26.dp), tint = Color.White)
                    Spacer(Modifier.width(10.dp))
                    TextoLinha(cat.label, color = Color.White, style = MaterialTheme.typography.titleSmall)
                }
            }
            // Se a última coluna ficou sobrando (número ímpar), preenche.
            if (categories.size == 1) Spacer(Modifier.weight(1f))
        }
    }
