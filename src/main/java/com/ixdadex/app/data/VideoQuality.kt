/*
 * Pairs a video height with an approximate byte size for that quality.
 */
package com.ixdadex.app.data

data class VideoQuality(val height: Int, val approxBytes: Long)
