/*
 * Holds a resolved stream's URL, request headers, content length and expiry time.
 */
package com.ixdadex.app.player

data class ResolvedStream(
  val url: String,
  val headers: Map<String, String>,
  val contentLength: Long,
  val webClient: Boolean,
  val viaYtDlp: Boolean,
  val muxed: Boolean = false,
  val expiresAt: Long,
)
