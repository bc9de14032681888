/*
 * A no-argument callback holding one video, which calls openShorts with it each time it runs.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Video

private class ShortsOpenAction(
    private val openShorts: (Video) -> Unit,
    private val s: Video,
) : () -> Unit {
    override fun invoke() = openShorts(s)
}
