/*
 * Launches BlockOverlayActivity with or without a reason and drives its views by position. In the
 * root layout, child 0 is the message, child 1 opens the unlock dialog and child 2 sends the task
 * behind. unlock types into the dialog's EditText and presses the positive button. A wrong
 * password only toasts; the right one turns the schedule off and finishes the activity.
 */
package com.garvotix.pckaiteki

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlockOverlayActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(reason: String?): BlockOverlayActivity {
        val intent = Intent(app, BlockOverlayActivity::class.java)
        if (reason != null) intent.putExtra(BlockOverlayActivity.EXTRA_REASON, reason)
        return Robolectric.buildActivity(BlockOverlayActivity::class.java, intent).setup().get()
    }

    /**
     * The lookup is positional, so reordering the overlay's views breaks every test here.
     */
    private fun view(activity: BlockOverlayActivity, index: Int) =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(index) as TextView

    private fun unlock(activity: BlockOverlayActivity, password: String) {
        view(activity, 1).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper so work posted by the click, such as the toast, runs before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun messageFollowsReason() {
        assertEquals(app.getString(R.string.block_app_message), view(launch("app"), 0).text)
        assertEquals(app.getString(R.string.block_time_message), view(launch("time"), 0).text)
        // A missing reason falls back to the time message.
        assertEquals(app.getString(R.string.block_time_message), view(launch(null), 0).text)
    }

    @Test
    fun wrongPasswordToastsAndStaysRightOneTurnsScheduleOffAndCloses() {
        Prefs.setPassword(app, "secret")
        // The schedule starts enabled, so the test can observe the unlock turning it off.
        scheduleAlwaysOutside()
        val activity = launch("time")
        unlock(activity, "guess")
        assertEquals(app.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast())
        assertTrue(Prefs.scheduleEnabled(app))
        assertFalse(activity.isFinishing)
        unlock(activity, "secret")
        assertFalse(Prefs.scheduleEnabled(app))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeAndBackOnlySendItBehind() {
        val activity = launch("app")
        view(activity, 2).performClick()
        // The close button only moves the task back; it does not finish the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        // Back must not finish the activity either.
        assertFalse(activity.isFinishing)
    }
}
