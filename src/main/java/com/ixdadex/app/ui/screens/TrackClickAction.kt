/*
 * Binds a track to a callback, so that invoking this calls onClick(track).
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Track

internal class TrackClickAction(
    private val onClick: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    override fun invoke() = onClick(track)
}
