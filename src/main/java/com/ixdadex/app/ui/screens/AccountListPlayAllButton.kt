package com.ixdadex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.theme.Cores

internal class AccountListPlayAllButton(private val main: MainViewModel, private val videos: androidx.compose.runtime.MutableState<List<Video>>) {
    /**
     * videos.value is read at click time, not at composition, so playAll receives whatever list is
     * current when pressed, even an empty one.
     */
    @Composable
    fun invoke(scope: LazyItemScope) { Button(onClick = {
            main.playAll(videos.value)
        }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), colors = ButtonDefaults.buttonColors(Cores.texto, Cores.fundo), content = {}) }
}
