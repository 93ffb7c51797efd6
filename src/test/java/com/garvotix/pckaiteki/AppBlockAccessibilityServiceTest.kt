/*
 * Checks AppBlockAccessibilityService by feeding it window events for chosen packages and reading
 * back what it did. A blocked app, or any app outside the allowed hours, sends the user home and
 * starts BlockOverlayActivity with a reason extra. The launcher, system UI, the default keyboard,
 * this app's own package and content-change events are left alone. Every test creates its own
 * service and shares the application's Prefs.
 */
package com.garvotix.pckaiteki

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppBlockAccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(AppBlockAccessibilityService::class.java)

    /**
     * Events carry only a type and a package name; the default type is a window state change.
     */
    private fun open(pkg: String, type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) =
        service.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg })

    private fun assertOverlay(reason: String) {
        // Exactly one global action is expected, and it must be home.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        // nextStartedActivity removes the intent it returns, so each launch is checked once.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(BlockOverlayActivity::class.java.name, intent.component?.className)
        assertEquals(reason, intent.getStringExtra(BlockOverlayActivity.EXTRA_REASON))
    }

    @Test
    fun listedAppGoesHomeAndShowsAppOverlayEvenOutsideHours() {
        Prefs.setBlockedApps(app, setOf("com.example.game"))
        // Outside the hours, a listed app still gets the "app" reason, so the list check takes
        // priority over the time check.
        scheduleAlwaysOutside()
        open("com.example.game")
        assertOverlay("app")
    }

    @Test
    fun unlistedAppOutsideHoursShowsTimeOverlay() {
        scheduleAlwaysOutside()
        open("com.example.browser")
        assertOverlay("time")
    }

    @Test
    fun homeSystemUiAndKeyboardStayUsableOutsideHours() {
        val home = ComponentName("com.example.launcher", "com.example.launcher.Home")
        // Registers a HOME activity so the service can find the launcher's package through the
        // package manager.
        shadowOf(app.packageManager).addActivityIfNotPresent(home)
        shadowOf(app.packageManager).addIntentFilterForActivity(home,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
        // The default input method setting names the keyboard's component, and its package is
        // exempt.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Ime")
        scheduleAlwaysOutside()
        listOf("com.example.launcher", "com.android.systemui", "com.example.keyboard").forEach { open(it) }
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun ownWindowsContentChangesAndAppsInHoursAreLeftAlone() {
        Prefs.setBlockedApps(app, setOf("com.example.game", app.packageName))
        // No schedule is set yet, so the browser is within hours and passes.
        open("com.example.browser")
        // A content-change event is ignored, even for a listed app.
        open("com.example.game", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        scheduleAlwaysOutside()
        // The app's own package is ignored, even though it is listed and outside the hours.
        open(app.packageName)
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
