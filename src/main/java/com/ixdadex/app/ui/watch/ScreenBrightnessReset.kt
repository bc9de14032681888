/*
 * When disposed, clears the window's brightness override so the system setting applies again.
 */
package com.ixdadex.app.ui.watch

import android.content.Context
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/** Restores system-controlled brightness when the player leaves composition. */
internal class ScreenBrightnessReset(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        // If findActivity yields null, disposal does nothing.
        val window = context.findActivity()?.window ?: return
        val lp = window.attributes
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = lp
    }
}
