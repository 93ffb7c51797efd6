/*
 * Reacts to apps coming to the front: the foreground package is checked against the block list
 * and, outside the allowed hours, against the packages kept usable, and a match starts the blue
 * block screen. Settings are read fresh from Prefs on each event.
 */
package com.garvotix.pckaiteki

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent

/**
 * 開いた/切り替えたアプリのパッケージ名を取得し、
 *  - ブロックリストに含まれるアプリ
 *  - 利用可能時間帯が設定されていて今は時間外
 * のいずれかなら青画面(BlockOverlayActivity)を被せる。
 */
class AppBlockAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        // Only window state changes are checked; they fire when a window or app comes to the
        // front.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // 自分自身は対象外
        if (pkg == packageName) return

        val blocked = Prefs.blockedApps(this)
        val inTime = Prefs.isNowInAllowedRange(this)

        // A listed app is blocked at any hour; the time check only covers unlisted apps.
        if (pkg in blocked) {
            showBlock("app")
        } else if (!inTime && pkg !in alwaysUsable()) {
            showBlock("time")
        }
    }

    override fun onInterrupt() {}

    /**
     * Home screens, the system UI and the current keyboard stay usable outside the hours: the
     * block itself sends the user home, and the password dialog needs the keyboard.
     */
    private fun alwaysUsable(): Set<String> {
        val homes = packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
        ).map { it.activityInfo.packageName }
        val keyboard = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        return homes.toSet() + "com.android.systemui" + listOfNotNull(keyboard?.substringBefore('/'))
    }

    private fun showBlock(reason: String) {
        // いったんホームへ戻して、その上に青画面を出す
        performGlobalAction(GLOBAL_ACTION_HOME)
        val i = Intent(this, BlockOverlayActivity::class.java).apply {
            putExtra(BlockOverlayActivity.EXTRA_REASON, reason)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The block screen belongs to this app, so its own window change is skipped by the package
        // check above instead of starting another block.
        startActivity(i)
    }
}
