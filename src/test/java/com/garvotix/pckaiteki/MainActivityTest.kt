/*
 * Drives MainActivity as a user would, then checks Prefs, started and stopped services, requested
 * intents and toasts. Views are found by text, not by id. views lists the children of the
 * code-built form. labelled finds the single non-input TextView whose text starts with a resource
 * string. inputAfter takes the view right after that label. The lookups therefore depend on the
 * order in which MainActivity adds its views. Every test opens the screen through
 * launchFromLauncher.
 */
package com.garvotix.pckaiteki

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The path is content, then the ScrollView, then the form LinearLayout. The list holds only
     * its direct children, which is every view, because MainActivity adds everything to that one
     * layout.
     */
    private fun views(activity: Activity): List<View> =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
            .let { root -> (0 until (root as ViewGroup).childCount).map { root.getChildAt(it) } }

    /**
     * startsWith still finds the status lines after onResume appends "：ok" or "：ng". EditTexts are
     * excluded so typed text cannot match. single() fails if two views start with the same string.
     */
    private fun Activity.labelled(res: Int): TextView = views(this).filterIsInstance<TextView>()
        .single { it.text.startsWith(getString(res)) && it !is EditText }

    /** The input that follows the text [res]. */
    private fun Activity.inputAfter(res: Int): EditText = views(this).let { it[it.indexOf(labelled(res)) + 1] as EditText }

    private fun Activity.click(res: Int) = labelled(res).performClick()

    private fun Activity.switch(res: Int) = labelled(res) as CompoundButton

    @Test
    fun passwordIsSavedAndBlankClearsIt() {
        val screen = launchFromLauncher().get()
        // Confirms the launcher entry resolves to MainActivity.
        assertTrue(screen is MainActivity)
        screen.inputAfter(R.string.password_hint).setText("secret")
        screen.click(R.string.password_save_button)
        assertTrue(Prefs.checkPassword(app, "secret") && !Prefs.checkPassword(app, "other"))
        assertEquals(app.getString(R.string.password_saved), ShadowToast.getTextOfLatestToast())
        // The field was emptied by the first save, so this click saves a blank password.
        screen.click(R.string.password_save_button)
        assertFalse(Prefs.hasPassword(app))
        assertEquals(app.getString(R.string.password_cleared), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scheduleOnStartsWatcherAndOffStopsIt() {
        val screen = launchFromLauncher().get()
        screen.switch(R.string.schedule_enable_switch).isChecked = true
        screen.inputAfter(R.string.schedule_start_label).setText("22:00")
        // The surrounding spaces check that the end time is trimmed before it is stored.
        screen.inputAfter(R.string.schedule_end_label).setText(" 06:30 ")
        screen.click(R.string.schedule_save_button)
        assertTrue(Prefs.scheduleEnabled(app))
        assertEquals("22:00" to "06:30", Prefs.scheduleStart(app) to Prefs.scheduleEnd(app))
        // nextStartedService removes what it returns, so the stop check below sees only later
        // calls.
        assertEquals(ScheduleWatcherService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        screen.switch(R.string.schedule_enable_switch).isChecked = false
        screen.click(R.string.schedule_save_button)
        assertFalse(Prefs.scheduleEnabled(app))
        assertEquals(ScheduleWatcherService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(app.getString(R.string.schedule_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openingWithScheduleOnStartsWatcher() {
        // The flag is set before the screen opens, so onCreate both ticks the switch and starts
        // the watcher.
        Prefs.setScheduleEnabled(app, true)
        val screen = launchFromLauncher().get()
        assertTrue(screen.switch(R.string.schedule_enable_switch).isChecked)
        assertEquals(ScheduleWatcherService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun appListNumbersAndCallSwitchesAreStored() {
        val screen = launchFromLauncher().get()
        // The blank line and the spaces around the second entry must be dropped.
        screen.inputAfter(R.string.apps_hint).setText("com.example.game\n\n  com.example.video \n")
        screen.click(R.string.apps_save_button)
        assertEquals(setOf("com.example.game", "com.example.video"), Prefs.blockedApps(app))
        screen.inputAfter(R.string.call_numbers_label).setText("090-1234-5678\n110")
        screen.switch(R.string.call_schedule_switch).isChecked = true
        screen.switch(R.string.call_child_silent_switch).isChecked = true
        screen.switch(R.string.call_callback_switch).isChecked = false
        screen.switch(R.string.call_autodelete_switch).isChecked = true
        screen.click(R.string.call_save_button)
        // Dashes are stripped when numbers are stored.
        assertEquals(setOf("09012345678", "110"), Prefs.allowedNumbers(app))
        assertTrue(Prefs.scheduleCallRestrict(app) && Prefs.childSilentMode(app) && Prefs.autoDeleteCallLog(app))
        assertFalse(Prefs.allowOutgoingCallback(app))
        assertEquals(app.getString(R.string.call_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun roleAndCallLogPermissionsAreRequested() {
        val screen = launchFromLauncher().get()
        screen.click(R.string.call_role_button)
        // Robolectric's RoleManager starts with no roles, so the first click only toasts.
        assertEquals(app.getString(R.string.call_role_unavailable), ShadowToast.getTextOfLatestToast())
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        screen.click(R.string.call_role_button)
        // The role request carries the role name in EXTRA_ROLE_NAME.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(RoleManager.ROLE_CALL_SCREENING, request.getStringExtra(Intent.EXTRA_ROLE_NAME))
        screen.click(R.string.call_permission_button)
        assertEquals(listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG),
            shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun permissionStatusAndSettingsButtons() {
        val ng = app.getString(R.string.permission_ng)
        val ok = app.getString(R.string.permission_ok)
        val controller = launchFromLauncher()
        val screen = controller.get()
        // Neither permission is granted at first, so both lines end with the ng text.
        assertTrue(screen.labelled(R.string.permission_accessibility_hint).text.endsWith(ng))
        assertTrue(screen.labelled(R.string.permission_overlay_hint).text.endsWith(ng))
        screen.click(R.string.permission_accessibility_button)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        screen.click(R.string.permission_overlay_button)
        val overlay = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:${app.packageName}", overlay.dataString)
        // The list is mixed, and this app's entry uses the short ".Class" form, so it matches only
        // through the ComponentName comparison.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example/.Other:${app.packageName}/.AppBlockAccessibilityService")
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming triggers onResume, the only place the status lines are refreshed.
        controller.pause().resume()
        assertTrue(screen.labelled(R.string.permission_accessibility_hint).text.endsWith(ok))
        assertTrue(screen.labelled(R.string.permission_overlay_hint).text.endsWith(ok))
    }

    @Test
    fun resetRestoresDefaultsOnScreen() {
        Prefs.setPassword(app, "secret")
        Prefs.setSchedule(app, "07:00", "20:00")
        Prefs.setBlockedApps(app, setOf("com.example.game"))
        Prefs.setChildSilentMode(app, true)
        val screen = launchFromLauncher().get()
        // Opening the screen shows the stored list.
        assertEquals("com.example.game", screen.inputAfter(R.string.apps_hint).text.toString())
        screen.click(R.string.reset_button)
        assertEquals(emptySet<String>(), Prefs.blockedApps(app))
        assertEquals("", screen.inputAfter(R.string.apps_hint).text.toString())
        assertFalse(screen.switch(R.string.call_child_silent_switch).isChecked)
        // After a reset, the callback switch defaults to on and silent mode to off.
        assertTrue(screen.switch(R.string.call_callback_switch).isChecked)
        // The schedule times survive the reset.
        assertEquals("07:00", screen.inputAfter(R.string.schedule_start_label).text.toString())
        assertTrue(Prefs.checkPassword(app, "secret") && !Prefs.checkPassword(app, "other"))
        assertEquals(app.getString(R.string.reset_done), ShadowToast.getTextOfLatestToast())
    }
}
