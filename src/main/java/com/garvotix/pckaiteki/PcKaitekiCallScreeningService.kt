/*
 * Decides each incoming call. Allow-list numbers, and when enabled numbers this phone recently
 * dialled, pass. Other calls are rejected while the out-of-hours restriction is active, otherwise
 * silenced in child silent mode, otherwise left alone. Rejected or silenced calls can have their
 * log entry removed once written, via a content observer that unregisters after a deletion.
 * Numbers are compared after Prefs.normalizeNumber and by suffix.
 */
package com.garvotix.pckaiteki

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telecom.Call
import android.telecom.CallScreeningService

/**
 * 電話のスクリーニング。許可リストに番号がある電話、または（設定で許可されていれば）
 * 直近に自分が発信した相手からの電話は通す。
 * それ以外は、[Prefs.scheduleCallRestrict] が ON かつ利用時間帯外なら拒否し、
 * そうでなく [Prefs.childSilentMode] が ON なら無音にする。
 * 拒否・無音にした着信は [Prefs.autoDeleteCallLog] が ON なら履歴から削除する。
 */
class PcKaitekiCallScreeningService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        // A call with no handle gives an empty string. That matches no allow-list entry and makes
        // the recent-call lookup return false.
        val incoming = callDetails.handle?.schemeSpecificPart ?: ""
        val normalizedIncoming = Prefs.normalizeNumber(incoming)

        val allowed = Prefs.allowedNumbers(this)
        val matched = normalizedIncoming.isNotBlank() &&
                allowed.any { matches(normalizedIncoming, it) }

        if (matched || (Prefs.allowOutgoingCallback(this) &&
                    wasRecentlyCalledByMe(normalizedIncoming))
        ) {
            // 許可リストの相手、または直近に自分が発信した相手（かけ直し）→ 通す
            respondToCall(
                callDetails,
                CallResponse.Builder().build()
            )
            return
        }

        val restrictActive = Prefs.scheduleCallRestrict(this) && !Prefs.isNowInAllowedRange(this)
        val childSilentActive = Prefs.childSilentMode(this)

        // リスト外の着信: 時間外制限中なら拒否、そうでなく無音モードなら無音にする
        val builder = CallResponse.Builder()
        // Records whether the response changed the call, so log cleanup only runs for rejected or
        // silenced calls.
        var screened = true
        if (restrictActive) {
            // Rejected calls are still logged and notified; the cleanup below can later remove the
            // log entry.
            builder.setDisallowCall(true).setRejectCall(true)
                .setSkipCallLog(false)
                .setSkipNotification(false)
        } else if (childSilentActive) {
            builder.setSilenceCall(true)
        } else {
            screened = false
        }
        respondToCall(callDetails, builder.build())
        if (screened && Prefs.autoDeleteCallLog(this)) {
            deleteCallLogWhenWritten(normalizedIncoming)
        }
    }

    private fun matches(a: String, b: String): Boolean {
        // Either number may be the shorter one: a stored 5551234 matches an incoming +15555551234.
        // Blank sides are refused because every string ends with an empty one.
        return a.isNotBlank() && b.isNotBlank() && (a.endsWith(b) || b.endsWith(a))
    }

    /**
     * 直近の発信一覧に着信相手がいれば true（＝自分がかけた相手からの折り返し）。
     * 通話履歴を読む権限がないと取れず、その場合は false を返す。
     */
    private fun wasRecentlyCalledByMe(number: String): Boolean {
        if (number.isBlank()) return false
        return try {
            contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE),
                "${CallLog.Calls.TYPE} = ?",
                arrayOf(CallLog.Calls.OUTGOING_TYPE.toString()),
                "${CallLog.Calls.DATE} DESC LIMIT 300"
            )?.use { c ->
                while (c.moveToNext()) {
                    val n = Prefs.normalizeNumber(c.getString(0) ?: "")
                    if (matches(n, number)) return true
                }
                false
            } ?: false
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * The log entry is written only when the call ends, after screening, so the deletion waits
     * for the call log to change and keeps watching until it has removed the entry.
     */
    private fun deleteCallLogWhenWritten(number: String) {
        val resolver = applicationContext.contentResolver
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                // A delete that removes nothing leaves the observer registered. Later call log
                // changes retry until an entry is deleted or permission is refused.
                if (deleteCallLogFor(number)) resolver.unregisterContentObserver(this)
            }
        }
        try {
            resolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer)
        } catch (e: SecurityException) {
            // 権限がないと監視できない → 無視
        }
    }

    /**
     * 指定番号の通話ログを消す試み。消すものがまだなければ false（監視を続ける）。
     * 権限がなく例外が出ても着信の処理自体は止めない。
     */
    private fun deleteCallLogFor(number: String): Boolean {
        return try {
            contentResolver.delete(
                CallLog.Calls.CONTENT_URI,
                "${CallLog.Calls.NUMBER} = ?",
                arrayOf(number)
            ) > 0
        } catch (e: SecurityException) {
            // 権限がないと削除できない → 監視をやめる
            true
        }
    }
}
