/*
 * Foreground service that checks the schedule every 30 seconds on the main thread. Whenever the
 * time is outside the allowed hours, it starts the block screen with the time reason, even if no
 * app is switched. The first check is posted in onCreate, and pending checks are removed in
 * onDestroy.
 */
package com.garvotix.pckaiteki

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * スケジュール時間を越えたタイミングでも青画面を出すための補助サービス。
 * 定期的に時刻をチェックし、時間外なら青画面を出す。
 */
class ScheduleWatcherService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val channelId = "pc_kaiteki_watch"

    private val tick = object : Runnable {
        override fun run() {
            if (!Prefs.isNowInAllowedRange(this@ScheduleWatcherService)) {
                val i = Intent(this@ScheduleWatcherService, BlockOverlayActivity::class.java).apply {
                    putExtra(BlockOverlayActivity.EXTRA_REASON, "time")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(i)
            }
            // The next check is posted after every run, so while out of hours the block screen is
            // started again every 30 seconds.
            handler.postDelayed(this, 30_000) // 30秒ごと
        }
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN)
        )
        val notif: Notification = Notification.Builder(this, channelId)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setOngoing(true)
            .build()
        startForeground(1, notif)
        handler.post(tick)
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * and restarts the checks.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
}
