package com.ixdadex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.theme.Cores

/**
 * playAll receives the list shown when the button was last composed.
 */
@Composable
internal fun accountActions(main: MainViewModel, videos: List<Video>) { Button(onClick = {
            main.playAll(videos)
        }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), colors = ButtonDefaults.buttonColors(Cores.Texto, Cores.Fundo), content = { Text("▶  Tocar tudo") }) }
