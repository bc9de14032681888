/*
 * Registers the two notification channels for downloads. One has low importance and no badge, for
 * downloads in progress; the other has default importance, for finished downloads. The constants
 * are the channel ids to post with.
 */
package com.ixdadex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object Notifications {
    const val CH_DOWNLOADS = "downloads"
    const val CH_DONE = "downloads_done"

    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CH_DOWNLOADS, "Downloads em andamento", NotificationManager.IMPORTANCE_LOW)
                .apply { setShowBadge(false) },
        )
        manager.createNotificationChannel(
            NotificationChannel(CH_DONE, "Downloads concluídos", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }
}
