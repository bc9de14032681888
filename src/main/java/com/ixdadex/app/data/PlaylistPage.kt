package com.ixdadex.app.data

import org.schabi.newpipe.extractor.Page

/** Uma página da playlist + cursor da seguinte. */
data class PlaylistPage(val ref: PlaylistRef, val videos: List<Video>, val next: Page?)
