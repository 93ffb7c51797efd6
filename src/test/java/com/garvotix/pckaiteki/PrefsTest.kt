/*
 * Tests Prefs: the allowed-hours check, number normalization, password storage and resetAll. Local
 * time is controlled by moving the default time zone rather than the clock, and the original zone
 * is restored after each test.
 */
package com.garvotix.pckaiteki

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Moves the default time zone so that the local time now is [hour]:[minute]. */
    private fun clockAt(hour: Int, minute: Int) {
        // Minutes since UTC midnight.
        val utc = (System.currentTimeMillis() / 60_000 % 1440).toInt()
        // The offset shifts UTC to the wanted time. For example, UTC 10:15 (615) with a target of
        // 9:00 (540) gives floorMod(-75, 1440) = 1365, so the zone is "GMT+22:45".
        val offset = Math.floorMod(hour * 60 + minute - utc, 1440)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+%02d:%02d".format(offset / 60, offset % 60)))
    }

    private fun allowedAt(hour: Int, minute: Int, start: String, end: String): Boolean {
        Prefs.setSchedule(app, start, end)
        Prefs.setScheduleEnabled(app, true)
        clockAt(hour, minute)
        return Prefs.isNowInAllowedRange(app)
    }

    @Test
    fun allowedRange() {
        // The start minute is inside the range and the end minute is outside.
        assertTrue(allowedAt(9, 0, "09:00", "18:00"))
        assertTrue(allowedAt(12, 30, "09:00", "18:00"))
        assertFalse(allowedAt(18, 0, "09:00", "18:00"))
        assertFalse(allowedAt(8, 30, "09:00", "18:00"))
        // A range whose end is earlier than its start wraps past midnight.
        assertTrue(allowedAt(23, 30, "22:00", "06:00"))
        assertTrue(allowedAt(3, 0, "22:00", "06:00"))
        assertFalse(allowedAt(6, 0, "22:00", "06:00"))
        assertFalse(allowedAt(12, 0, "22:00", "06:00"))
        // Equal start and end never allow.
        assertFalse(allowedAt(12, 0, "12:00", "12:00"))
        // An unparseable start time makes the check pass.
        assertTrue(allowedAt(12, 0, "noon", "18:00"))
        Prefs.setScheduleEnabled(app, false)
        // With the schedule disabled, the check always passes.
        assertTrue(Prefs.isNowInAllowedRange(app))
    }

    @Test
    fun numbersAreNormalizedAndBlankEntriesDropped() {
        // Only a leading "+" and digits remain.
        assertEquals("+81901234", Prefs.normalizeNumber("+81 (90) 1-234"))
        // " - " normalizes to nothing and is dropped.
        Prefs.setAllowedNumbers(app, setOf("090-1234-5678", " - ", "110"))
        assertEquals(setOf("09012345678", "110"), Prefs.allowedNumbers(app))
    }

    @Test
    fun passwordIsHashedAndBlankClearsIt() {
        // With no password set, any input passes.
        assertTrue(Prefs.checkPassword(app, "anything"))
        Prefs.setPassword(app, "secret")
        // Reads the raw stored value from the "pc_kaiteki_prefs" file under "pw_hash".
        val stored = app.getSharedPreferences("pc_kaiteki_prefs", 0).getString("pw_hash", null)
        // Pins the exact stored form: a fixed digest, not the plain text.
        assertEquals("2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b", stored)
        assertTrue(Prefs.checkPassword(app, "secret"))
        assertFalse(Prefs.checkPassword(app, "Secret"))
        // A whitespace-only password clears the stored one, and any input passes again.
        Prefs.setPassword(app, "  ")
        assertFalse(Prefs.hasPassword(app))
        assertTrue(Prefs.checkPassword(app, "Secret"))
    }

    @Test
    fun resetAllKeepsPasswordAndHours() {
        Prefs.setPassword(app, "secret")
        Prefs.setSchedule(app, "07:00", "20:00")
        Prefs.setScheduleEnabled(app, true)
        Prefs.setBlockedApps(app, setOf("com.example.game"))
        Prefs.setAllowedNumbers(app, setOf("110"))
        Prefs.setChildSilentMode(app, true)
        Prefs.setScheduleCallRestrict(app, true)
        Prefs.setAllowOutgoingCallback(app, false)
        Prefs.setAutoDeleteCallLog(app, true)
        // resetAll clears the flags and lists, puts the callback option back to on, and keeps the
        // password and schedule times.
        Prefs.resetAll(app)
        assertFalse(Prefs.scheduleEnabled(app))
        assertEquals(emptySet<String>(), Prefs.blockedApps(app))
        assertEquals(emptySet<String>(), Prefs.allowedNumbers(app))
        assertFalse(Prefs.childSilentMode(app) || Prefs.scheduleCallRestrict(app) || Prefs.autoDeleteCallLog(app))
        assertTrue(Prefs.allowOutgoingCallback(app))
        assertTrue(Prefs.checkPassword(app, "secret") && !Prefs.checkPassword(app, "other"))
        assertEquals("07:00" to "20:00", Prefs.scheduleStart(app) to Prefs.scheduleEnd(app))
    }
}
