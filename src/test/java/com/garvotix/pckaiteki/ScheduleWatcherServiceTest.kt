/*
 * Robolectric tests that drive ScheduleWatcherService on the paused main looper, advance simulated
 * time, and read recorded activity launches to check whether the "time" block overlay opened.
 */
package com.garvotix.pckaiteki

import android.app.Notification
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScheduleWatcherServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The main looper's shadow runs posted tasks and moves the simulated clock forward without
     * real waiting.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * nextStartedActivity removes the oldest recorded launch, so each call checks exactly one
     * overlay start and fails if none was recorded.
     */
    private fun assertTimeOverlayStarted() {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(BlockOverlayActivity::class.java.name, intent.component?.className)
        assertEquals("time", intent.getStringExtra(BlockOverlayActivity.EXTRA_REASON))
    }

    @Test
    fun outsideHoursShowsOverlayEvery30SecondsUntilDestroyed() {
        scheduleAlwaysOutside()
        val controller = Robolectric.buildService(ScheduleWatcherService::class.java).create()
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // idle runs only tasks that are already due, so the first overlay must appear at once,
        // before any delay.
        looper.idle()
        assertTimeOverlayStarted()
        looper.idleFor(Duration.ofSeconds(30))
        assertTimeOverlayStarted()
        // After destroy, 30 more simulated seconds must record no launch, so the repeating task
        // ends with the service.
        controller.destroy()
        looper.idleFor(Duration.ofSeconds(30))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun inHoursShowsNothing() {
        // Without the outside-hours setup, 30 simulated seconds must pass with no launch.
        Robolectric.setupService(ScheduleWatcherService::class.java)
        looper.idleFor(Duration.ofSeconds(30))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
