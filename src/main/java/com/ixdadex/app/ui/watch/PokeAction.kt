package com.ixdadex.app.ui.watch

import androidx.compose.runtime.MutableState

import com.ixdadex.app.player.PlayerConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Wrapper that forwards to [poke]. */
internal fun pokeAction(
    scope: CoroutineScope,
    controls: MutableState<Boolean>,
    hideJob: MutableState<Job?>,
    conn: PlayerConnection,
): () -> Unit = { poke(scope, controls, hideJob, conn) }
