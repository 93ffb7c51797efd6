/*
 * Keeps every setting in one private SharedPreferences file and reads it again on each call, so
 * the services and other callers share state only through these keys. Writes use apply, which
 * returns before the data reaches disk. The password is stored only as a hex SHA-256 hash, and the
 * schedule check turns "HH:mm" strings into minutes of the day.
 */
package com.garvotix.pckaiteki

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Calendar

/** すべての設定値を SharedPreferences にまとめて保存する簡易ストア。 */
object Prefs {
    private const val NAME = "pc_kaiteki_prefs"
    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    // ---- パスワード（ハッシュ）----
    fun hasPassword(ctx: Context): Boolean = sp(ctx).contains("pw_hash")

    fun setPassword(ctx: Context, plain: String) {
        if (plain.isBlank()) { // 空なら未設定扱い
            // Removing the key makes hasPassword false, after which checkPassword accepts any
            // input.
            sp(ctx).edit().remove("pw_hash").apply(); return
        }
        sp(ctx).edit().putString("pw_hash", hash(plain)).apply()
    }

    fun checkPassword(ctx: Context, plain: String): Boolean {
        if (!hasPassword(ctx)) return true // パスワード未設定なら通す
        val saved = sp(ctx).getString("pw_hash", "")
        return saved == hash(plain)
    }

    private fun hash(plain: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each digest byte becomes two lowercase hex digits, giving 64 characters. %02x keeps the
        // leading zero of 0x0a as "0a", and a negative byte such as -1 prints as "ff".
        return md.digest(plain.toByteArray(Charsets.UTF_8)).joinToString("") {
            "%02x".format(it)
        }
    }

    // ---- スケジュール ----
    fun scheduleEnabled(ctx: Context): Boolean = sp(ctx).getBoolean("sched_on", false)
    /**
     * While off, isNowInAllowedRange always returns true, so only the block list restricts apps
     * and calls are never rejected.
     */
    fun setScheduleEnabled(ctx: Context, on: Boolean) =
        sp(ctx).edit().putBoolean("sched_on", on).apply()

    /** "HH:mm" 形式。利用を許す時間帯の開始/終了 */
    fun scheduleStart(ctx: Context): String = sp(ctx).getString("sched_start", "09:00") ?: "09:00"
    fun scheduleEnd(ctx: Context): String = sp(ctx).getString("sched_end", "18:00") ?: "18:00"

    /**
     * Values are stored as given; a string isNowInAllowedRange cannot parse makes every time count
     * as allowed.
     */
    fun setSchedule(ctx: Context, start: String, end: String) {
        sp(ctx).edit()
            .putString("sched_start", start)
            .putString("sched_end", end)
            .apply()
    }

    // ---- アプリ制限リスト（パッケージ名の集合）----
    /** ここに含まれるアプリを開くと青画面 */
    fun blockedApps(ctx: Context): Set<String> =
        sp(ctx).getStringSet("blocked_apps", emptySet()) ?: emptySet()

    fun setBlockedApps(ctx: Context, packages: Set<String>) =
        sp(ctx).edit().putStringSet("blocked_apps", packages).apply()

    // ---- 電話の許可リスト（番号の集合）----
    /** これに含まれる番号からの着信は通す */
    fun allowedNumbers(ctx: Context): Set<String> =
        sp(ctx).getStringSet("allowed_numbers", emptySet()) ?: emptySet()

    fun setAllowedNumbers(ctx: Context, numbers: Set<String>) =
        sp(ctx).edit().putStringSet("allowed_numbers", numbers.map { normalizeNumber(it) }
            .filter { it.isNotBlank() }.toSet()).apply()

    /** 許可リスト外の着信を無音にするか（既定OFF） */
    fun childSilentMode(ctx: Context): Boolean =
        sp(ctx).getBoolean("child_silent_mode", false)

    fun setChildSilentMode(ctx: Context, on: Boolean) =
        sp(ctx).edit().putBoolean("child_silent_mode", on).apply()

    /** 利用時間帯外に、許可リスト外の着信を拒否するか（既定OFF） */
    fun scheduleCallRestrict(ctx: Context): Boolean =
        sp(ctx).getBoolean("sched_call_restrict", false)

    fun setScheduleCallRestrict(ctx: Context, on: Boolean) =
        sp(ctx).edit().putBoolean("sched_call_restrict", on).apply()

    /** 直近に自分が発信した相手からの着信を許可リスト外でも通すか（既定ON） */
    fun allowOutgoingCallback(ctx: Context): Boolean =
        sp(ctx).getBoolean("allow_outgoing_callback", true)

    fun setAllowOutgoingCallback(ctx: Context, on: Boolean) =
        sp(ctx).edit().putBoolean("allow_outgoing_callback", on).apply()

    /** 拒否・無音にした着信を通話履歴から消すか（既定OFF） */
    fun autoDeleteCallLog(ctx: Context): Boolean =
        sp(ctx).getBoolean("auto_delete_call_log", false)

    fun setAutoDeleteCallLog(ctx: Context, on: Boolean) =
        sp(ctx).edit().putBoolean("auto_delete_call_log", on).apply()

    /** 設定値を初期値に戻す（パスワードと時間帯は残す） */
    fun resetAll(ctx: Context) {
        sp(ctx).edit()
            .putBoolean("sched_on", false)
            .putStringSet("blocked_apps", emptySet())
            .putStringSet("allowed_numbers", emptySet())
            .putBoolean("child_silent_mode", false)
            .putBoolean("sched_call_restrict", false)
            .putBoolean("allow_outgoing_callback", true)
            .putBoolean("auto_delete_call_log", false)
            .apply()
    }

    /** 現在の時刻が「利用を許す時間帯」に含まれるか。スケジュールが無効なら常に true */
    fun isNowInAllowedRange(ctx: Context): Boolean {
        if (!scheduleEnabled(ctx)) return true
        val cal = Calendar.getInstance()
        val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val start = toMinutes(scheduleStart(ctx)) ?: return true
        val end = toMinutes(scheduleEnd(ctx)) ?: return true

        // Start is inclusive and end exclusive. With 09:00 to 18:00, 17:59 (1079) is allowed and
        // 18:00 (1080) is not. With 22:00 to 06:00, 23:30 (1410) and 05:00 (300) are allowed.
        // Equal start and end put every time out of hours.
        return if (start <= end) {
            // 同日内の範囲（例 09:00〜18:00）
            nowMin >= start && nowMin < end
        } else {
            // 日跨ぎ（例 22:00〜06:00）
            nowMin >= start || nowMin < end
        }
    }

    private fun toMinutes(hhmm: String): Int? {
        val parts = hhmm.split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // "09:30" gives 9 * 60 + 30 = 570. Text without exactly one colon, or with a non-numeric
        // part, gives null.
        return h * 60 + m
    }

    /** 数字と+だけ残す最低限の正規化 */
    fun normalizeNumber(raw: String): String = raw.filter { it.isDigit() || it == '+' }
}
