package com.ixdadex.app.data

/** Likes/dislikes for one video. */
data class Votes(val likes: Long, val dislikes: Long)
