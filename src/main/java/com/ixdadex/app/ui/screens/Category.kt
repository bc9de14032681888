package com.ixdadex.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Kiosk and query default to null, and both may be unset.
 */
internal data class Category(
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val kiosk: String? = null,
    val query: String? = null,
)
