/*
 * Immutable snapshot of player state whose defaults describe an idle player: no track, empty
 * queue, index -1 for no position, speed 1 and 16:9 aspect.
 */
package com.ixdadex.app.player

import com.ixdadex.app.data.Track

data class PlayerState(
  val current: Track? = null,
  val isPlaying: Boolean = false,
  val isBuffering: Boolean = false,
  val ended: Boolean = false,
  val durationMs: Long = 0,
  val queue: List<Track> = emptyList(),
  val index: Int = -1,
  val repeatOne: Boolean = false,
  val speed: Float = 1f,
  val quality: Int = 0,
  val live: Boolean = false,
  val aspect: Float = 16f / 9f,
  val subtitle: String? = null,
  val error: String? = null,
  val sleepAt: Long = 0,
)
