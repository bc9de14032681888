package com.ixdadex.app

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.ixdadex.app.player.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test helper, the host's part of playback: on a phone Android binds the app's MediaController to its
 * own PlaybackService; under Robolectric this creates the service and hands its binder to that bind.
 * Call [release] after the test: MediaSession ids are process-wide, so a session left open makes the
 * next test's service fail ("Session ID must be unique").
 */
object PlaybackHost {
    private var service: PlaybackService? = null

    fun bind(app: NxApp) {
        release()
        val cn = ComponentName(app, PlaybackService::class.java)
        val s = Robolectric.buildService(PlaybackService::class.java).create().get()
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, cn.className)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, s.onBind(bind))
        service = s
    }

    fun release() {
        service?.onDestroy()
        service = null
    }
}
