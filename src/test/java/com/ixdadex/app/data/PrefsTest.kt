/*
 * Checks that Prefs stores its values outside the instance, so a second Prefs on the same Context
 * reads what the first one wrote. It also checks that the search history is normalized when terms
 * are remembered and removed.
 */
package com.ixdadex.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun settingsPersistAcrossInstances() {
        // The values are set on a throwaway instance and read through a new one, so these
        // assertions pass only if each setter stores its value.
        Prefs(context).apply { qualityWifi = 720; autoPip = false; defaultSpeed = 1.5f; sbCategories = setOf("intro") }
        val again = Prefs(context)
        assertEquals(720, again.qualityWifi)
        assertFalse(again.autoPip)
        assertEquals(1.5f, again.defaultSpeed)
        assertEquals(setOf("intro"), again.sbCategories)
    }

    @Test fun searchHistoryRememberAndRemove() {
        val prefs = Prefs(context)
        // "Cats" and " cats " end up as one "cats" entry, so terms are trimmed and lower-cased and
        // duplicates are dropped. Re-remembering a term moves it before "dogs", so the newest term
        // comes first.
        prefs.rememberSearch("Cats"); prefs.rememberSearch("dogs"); prefs.rememberSearch(" cats ")
        assertEquals(listOf("cats", "dogs"), prefs.getSearchHistory())
        // "DOGS" still removes "dogs", so removal ignores case, and a fresh Prefs no longer lists
        // it.
        prefs.removeSearch("DOGS")
        assertEquals(listOf("cats"), Prefs(context).getSearchHistory())
    }
}
