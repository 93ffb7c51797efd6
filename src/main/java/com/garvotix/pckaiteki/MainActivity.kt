/*
 * Builds the parent's settings screen entirely in code. Each helper (text, input, switch, button)
 * creates a view and appends it to the vertical root, so views appear in the order onCreate calls
 * them. Each section's button reads its own widgets and writes them through Prefs. showValues
 * copies every stored value back into the widgets, both at creation and after a reset.
 * ScheduleWatcherService is started or stopped to follow the stored schedule flag, and onResume
 * refreshes the two permission status lines whenever the screen comes back to the front.
 */
package com.garvotix.pckaiteki

import android.Manifest
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * 保護者用の設定画面（ランチャーから開く）。Prefs のすべての設定を表示・変更する。
 * BlockOverlayActivity と同じく、画面はコードで組み立てる。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Container that every view helper appends to; it must be assigned first in onCreate, because
     * every helper calls root.addView.
     */
    private lateinit var root: LinearLayout
    private lateinit var password: EditText
    private lateinit var scheduleOn: Switch
    private lateinit var scheduleStart: EditText
    private lateinit var scheduleEnd: EditText
    private lateinit var apps: EditText
    private lateinit var numbers: EditText
    private lateinit var callRestrict: Switch
    private lateinit var childSilent: Switch
    private lateinit var callback: Switch
    private lateinit var autoDelete: Switch
    /**
     * These two lines get only their bare hint in onCreate; onResume replaces it with the hint
     * plus an ok or ng suffix.
     */
    private lateinit var accessibilityStatus: TextView
    private lateinit var overlayStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        // The title is larger than the section headers, which use 18f.
        text(R.string.main_title).textSize = 22f

        // ---- パスワード ----
        section(R.string.password_title, R.string.password_hint)
        password = input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        password.setHint(R.string.password_input_hint)
        button(R.string.password_save_button) {
            // A blank entry is passed to Prefs too, and Prefs treats it as no password, so the
            // toast reports "cleared" for blank text and "saved" otherwise.
            val plain = password.text.toString()
            Prefs.setPassword(this, plain)
            // Emptying the field means a second click with nothing typed saves a blank and clears
            // the password.
            password.setText("")
            toast(if (plain.isBlank()) R.string.password_cleared else R.string.password_saved)
        }

        // ---- スケジュール ----
        section(R.string.schedule_title, R.string.schedule_hint)
        scheduleOn = switch(R.string.schedule_enable_switch)
        text(R.string.schedule_start_label)
        scheduleStart = input(InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME)
        text(R.string.schedule_end_label)
        scheduleEnd = input(InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME)
        button(R.string.schedule_save_button) {
            // Times are only trimmed here, so " 06:30 " is stored as "06:30". Both the range and
            // the flag are written before updateWatcher, which reads the flag back from Prefs.
            Prefs.setSchedule(this, scheduleStart.text.toString().trim(), scheduleEnd.text.toString().trim())
            Prefs.setScheduleEnabled(this, scheduleOn.isChecked)
            updateWatcher()
            toast(R.string.schedule_saved)
        }

        // ---- アプリ制限 ----
        section(R.string.apps_title, R.string.apps_hint)
        apps = input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        button(R.string.apps_save_button) {
            // lines() trims each entry and drops blank ones, so "a\n\n  b \n" is saved as {a, b}.
            Prefs.setBlockedApps(this, lines(apps))
            toast(R.string.apps_saved)
        }

        // ---- 電話 ----
        section(R.string.call_title, R.string.call_hint)
        text(R.string.call_numbers_label)
        numbers = input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        numbers.setHint(R.string.call_numbers_hint)
        callRestrict = switch(R.string.call_schedule_switch)
        childSilent = switch(R.string.call_child_silent_switch)
        callback = switch(R.string.call_callback_switch)
        autoDelete = switch(R.string.call_autodelete_switch)
        button(R.string.call_save_button) {
            // Prefs strips number formatting, so "090-1234-5678" is stored as "09012345678".
            Prefs.setAllowedNumbers(this, lines(numbers))
            Prefs.setScheduleCallRestrict(this, callRestrict.isChecked)
            Prefs.setChildSilentMode(this, childSilent.isChecked)
            Prefs.setAllowOutgoingCallback(this, callback.isChecked)
            Prefs.setAutoDeleteCallLog(this, autoDelete.isChecked)
            toast(R.string.call_saved)
        }
        button(R.string.call_role_button) { requestScreeningRole() }
        button(R.string.call_permission_button) {
            requestPermissions(
                arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG), 1
            )
        }

        // ---- 権限 ----
        section(R.string.permission_title, null)
        accessibilityStatus = text(R.string.permission_accessibility_hint)
        button(R.string.permission_accessibility_button) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        overlayStatus = text(R.string.permission_overlay_hint)
        button(R.string.permission_overlay_button) {
            startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            )
        }

        // ---- リセット ----
        section(R.string.reset_title, null)
        button(R.string.reset_button) {
            // showValues then shows the defaults. The password and schedule times survive
            // resetAll, so the time fields keep their values.
            Prefs.resetAll(this)
            showValues()
            toast(R.string.reset_done)
        }

        // The ScrollView wraps root so the long form can scroll. It is attached only after every
        // view has been added.
        setContentView(ScrollView(this).apply { addView(root) })
        showValues()
        // Every opening starts the watcher again when the schedule is on; when the schedule is
        // off, nothing is stopped here.
        if (Prefs.scheduleEnabled(this)) updateWatcher()
    }

    // 設定画面から戻ってきたときに権限の状態を更新する
    override fun onResume() {
        super.onResume()
        accessibilityStatus.text = status(R.string.permission_accessibility_hint, accessibilityEnabled())
        overlayStatus.text = status(R.string.permission_overlay_hint, Settings.canDrawOverlays(this))
    }

    /**
     * Sets are sorted and joined one entry per line, which is the same form lines() parses on
     * save. The password field is never filled.
     */
    private fun showValues() {
        scheduleOn.isChecked = Prefs.scheduleEnabled(this)
        scheduleStart.setText(Prefs.scheduleStart(this))
        scheduleEnd.setText(Prefs.scheduleEnd(this))
        apps.setText(Prefs.blockedApps(this).sorted().joinToString("\n"))
        numbers.setText(Prefs.allowedNumbers(this).sorted().joinToString("\n"))
        callRestrict.isChecked = Prefs.scheduleCallRestrict(this)
        childSilent.isChecked = Prefs.childSilentMode(this)
        callback.isChecked = Prefs.allowOutgoingCallback(this)
        autoDelete.isChecked = Prefs.autoDeleteCallLog(this)
    }

    /** スケジュールが ON なら時間外を見張るサービスを起動し、OFF なら止める */
    private fun updateWatcher() {
        val i = Intent(this, ScheduleWatcherService::class.java)
        // Runs after the flag is saved, so turning the switch off and saving stops the service,
        // and turning it on starts it in the foreground.
        if (Prefs.scheduleEnabled(this)) startForegroundService(i) else stopService(i)
    }

    /**
     * The suppression covers the startActivityForResult call below.
     */
    @Suppress("DEPRECATION")
    private fun requestScreeningRole() {
        val rm = getSystemService(RoleManager::class.java)
        // Comparing with true treats a missing RoleManager and an unavailable role alike: the
        // method toasts and returns. Past this check, rm is smart-cast to non-null.
        if (rm?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) != true) {
            toast(R.string.call_role_unavailable)
            return
        }
        startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 2)
    }

    /**
     * ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of flattened component names.
     * Comparing ComponentName objects lets the short form "pkg/.AppBlockAccessibilityService"
     * match the full class name. A missing setting gives false.
     */
    private fun accessibilityEnabled(): Boolean {
        val me = ComponentName(this, AppBlockAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(
            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
    }

    /**
     * For example, "hint：ok". The full-width colon joins the hint to the ok or ng text, and the
     * tests check only the ending.
     */
    private fun status(hint: Int, ok: Boolean): String =
        getString(hint) + "：" + getString(if (ok) R.string.permission_ok else R.string.permission_ng)

    private fun lines(input: EditText): Set<String> =
        input.text.toString().lines().map { it.trim() }.filter { it.isNotBlank() }.toSet()

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    /**
     * The 48px top padding separates a section from the one above. Sections passed a null hint
     * have a title only.
     */
    private fun section(title: Int, hint: Int?) {
        text(title).apply {
            textSize = 18f
            setPadding(0, 48, 0, 8)
        }
        if (hint != null) text(hint)
    }

    /**
     * Each view helper configures its view, appends it to root and returns it, so the caller can
     * keep a reference.
     */
    private fun text(res: Int): TextView = TextView(this).apply { setText(res) }.also { root.addView(it) }

    private fun input(type: Int): EditText = EditText(this).apply { inputType = type }.also { root.addView(it) }

    private fun switch(res: Int): Switch = Switch(this).apply { setText(res) }.also { root.addView(it) }

    /**
     * The lambda comes from onCreate, so inside it `this` is the activity, which Prefs and the
     * toasts need.
     */
    private fun button(res: Int, onClick: () -> Unit): Button = Button(this).apply {
        setText(res)
        setOnClickListener { onClick() }
    }.also { root.addView(it) }
}
