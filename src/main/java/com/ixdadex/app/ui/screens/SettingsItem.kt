package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings

internal fun LazyListScope.settingsItem(openSettings: () -> Unit) {
    item {
        // Passes no subtitle, unlike the other rows, which show counts.
        Row1(
            Icons.Rounded.Settings, "Ajustes", null,
            onClick = { openSettings() },
        )
    }
}
