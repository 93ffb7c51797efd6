/*
 * Tests PcKaitekiCallScreeningService by screening a ringing incoming call and reading the
 * response the service last gave. CallLogProvider serves the CallLog authority from an in-memory
 * SQLite table, so the service can find recent outgoing calls and delete entries. Allow-listed
 * numbers, matched by suffix, and callbacks to recent outgoing calls always pass. Other calls are
 * rejected outside the hours when restriction is on, and silenced in silent mode. Auto-delete
 * removes the log entries only of calls the service acted on.
 */
package com.garvotix.pckaiteki

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telecom.Call
import android.telecom.ParcelableCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's call log: Robolectric has no provider for it. */
class CallLogProvider : ContentProvider() {
    /**
     * Created fresh with each test instance; the in-memory database starts empty.
     */
    private val db = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        // Only the columns the tests write are created.
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER)")
        return true
    }

    /**
     * The URI is ignored, so every call-log URI reads the one calls table.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        db.query("calls", projection, selection, args, null, null, order)

    /**
     * notifyChange lets observers on the call-log URI react to a new entry, which the auto-delete
     * test depends on. It returns the given URI, not a row URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = uri.also {
        db.insert("calls", null, values)
        context!!.contentResolver.notifyChange(uri, null)
    }
    /**
     * delete honours the selection; update changes nothing and returns 0.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("calls", selection, args)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
class PcKaitekiCallScreeningServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Registering the provider under CallLog.AUTHORITY makes CallLog.Calls.CONTENT_URI resolve to
     * it.
     */
    private val log = Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)

    private fun logCall(number: String, type: Int) = log.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
        put(CallLog.Calls.NUMBER, number)
        put(CallLog.Calls.TYPE, type)
        // The current time makes the entry count as a recent call.
        put(CallLog.Calls.DATE, System.currentTimeMillis())
    })

    private fun logSize() = log.query(CallLog.Calls.CONTENT_URI, null, null, null, null)!!.use { it.count }

    /** Screens an incoming call from [number] and returns the service's response. */
    private fun screen(number: String): android.telecom.CallScreeningService.CallResponse {
        // A new service is created for each call.
        val service = Robolectric.setupService(PcKaitekiCallScreeningService::class.java)
        // Only the handle varies between calls: a tel: URI holding the number as given, dashes
        // included. The call is always ringing and incoming.
        service.onScreenCall(Call.Details.createFromParcelableCall(
            ParcelableCall.ParcelableCallBuilder()
                .setId("1")
                .setHandle(Uri.fromParts("tel", number, null))
                .setState(Call.STATE_RINGING)
                .setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setCannedSmsResponses(emptyList())
                .setChildCallIds(emptyList())
                .setConferenceableCallIds(emptyList())
                .createParcelableCall()
        ))
        // The shadow records the response passed to respondToCall.
        return shadowOf(service).lastRespondToCallInput.get().callResponse
    }

    private fun assertAllowed(number: String) {
        val response = screen(number)
        // "Allowed" means none of disallow, reject or silence is set.
        assertFalse(response.disallowCall || response.rejectCall || response.silenceCall)
    }

    private fun restrictOutsideHours() {
        scheduleAlwaysOutside()
        Prefs.setScheduleCallRestrict(app, true)
    }

    @Test
    fun allowListedNumberPassesBySuffixWhateverTheRestrictions() {
        // The suffix "1234-5678" matches "03-1234-5678" but not "03-1234-9999". The second call is
        // rejected, not silenced, even in silent mode.
        Prefs.setAllowedNumbers(app, setOf("1234-5678"))
        restrictOutsideHours()
        Prefs.setChildSilentMode(app, true)
        assertAllowed("03-1234-5678")
        assertTrue(screen("03-1234-9999").rejectCall)
    }

    @Test
    fun callBackToRecentOutgoingCallPasses() {
        // An outgoing entry stored with dashes matches the plain incoming "09011112222". The
        // incoming-type entry earns no pass.
        logCall("090-1111-2222", CallLog.Calls.OUTGOING_TYPE)
        logCall("09033334444", CallLog.Calls.INCOMING_TYPE)
        restrictOutsideHours()
        assertAllowed("09011112222")
        assertTrue(screen("09033334444").rejectCall)
        Prefs.setAllowOutgoingCallback(app, false)
        assertTrue(screen("09011112222").rejectCall)
    }

    @Test
    fun otherCallsAreRejectedOutsideHoursWhenRestricted() {
        restrictOutsideHours()
        Prefs.setChildSilentMode(app, true)
        val response = screen("09055556666")
        assertTrue(response.disallowCall && response.rejectCall)
        // Rejected calls are still logged and notified.
        assertFalse(response.skipCallLog || response.skipNotification)
    }

    @Test
    fun otherCallsAreSilencedInSilentModeAndLetThroughOtherwise() {
        // Restriction alone passes the call, because no schedule is enabled.
        Prefs.setScheduleCallRestrict(app, true)
        assertAllowed("09055556666")
        Prefs.setChildSilentMode(app, true)
        val response = screen("09055556666")
        assertTrue(response.silenceCall)
        assertFalse(response.disallowCall || response.rejectCall)
    }

    @Test
    fun autoDeleteRemovesOnlyScreenedCallsLogEntriesOnceWritten() {
        Prefs.setAutoDeleteCallLog(app, true)
        // The first call is untouched, so its entry stays (1). The second is silenced, so its new
        // entry is deleted (0). The third is untouched again, so its entry stays (1).
        screen("090-5555-6666")
        endCall("09055556666")
        assertEquals(1, logSize())
        Prefs.setChildSilentMode(app, true)
        screen("090-5555-6666")
        endCall("09055556666")
        assertEquals(0, logSize())
        Prefs.setChildSilentMode(app, false)
        screen("090-5555-6666")
        endCall("09055556666")
        assertEquals(1, logSize())
    }

    /** The phone writes the call's log entry when it ends, after screening. */
    private fun endCall(number: String) {
        logCall(number, CallLog.Calls.INCOMING_TYPE)
        // Idling delivers the content-observer callbacks that let the service delete the entry.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
