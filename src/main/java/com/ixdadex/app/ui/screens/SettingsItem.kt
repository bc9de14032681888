/*
 * Renders the settings row of the You screen with the label "Ajustes" and no subtitle, and calls
 * openSettings when tapped.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings

@Composable
internal fun youScreenSettings(openSettings: () -> Unit) {
        IconRow(
            Icons.Rounded.Settings, "Ajustes", null,
            onClick = { openSettings() },
        )
    }
