/*
 * Full-screen block screen started with a reason extra: "app" shows the blocked-app message, and
 * anything else, including a missing extra, shows the out-of-hours message. Back and the close
 * button only send the task to the background. The activity finishes only after the unlock dialog
 * accepts the password, which also turns the schedule off.
 */
package com.garvotix.pckaiteki

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * 青画面。ブロック対象のアプリを開こうとしたときや時間外のときに全画面で被せる。
 * パスワード入力でのみ解除（通常の戻るでは抜けない）。
 */
class BlockOverlayActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_REASON = "reason"
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val reason = intent.getStringExtra(EXTRA_REASON) ?: "time"

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 200, 48, 48)
            setBackgroundColor(0xFF0F1E33.toInt())   // 濃い青
        }

        val msg = TextView(this).apply {
            text = getString(
                if (reason == "app") R.string.block_app_message else R.string.block_time_message
            )
            setTextColor(Color.WHITE)
            textSize = 20f
        }
        root.addView(msg)

        val unlock = Button(this).apply {
            text = getString(R.string.block_unlock_button)
            setOnClickListener { askPasswordAndFinish() }
        }
        root.addView(unlock, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 60 })

        // 閉じる（＝ホームに戻る）ボタン
        val close = Button(this).apply {
            text = getString(R.string.block_close_button)
            // moveTaskToBack keeps this activity alive in its task, so the block screen is still
            // there when that task is brought back.
            setOnClickListener { moveTaskToBack(true) }
        }
        root.addView(close, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 24 })

        setContentView(root)
    }

    // 通常の「戻る」では青画面を消さない（ホームに戻すだけ）
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    private fun askPasswordAndFinish() {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.password_required_title)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                if (Prefs.checkPassword(this, input.text.toString())) {
                    // 正しければ解除（スケジュールを止める）して青画面を閉じる
                    Prefs.setScheduleEnabled(this, false)
                    finish()
                } else {
                    // A wrong password leaves the block screen up; the dialog closes and the
                    // unlock button can be pressed again.
                    Toast.makeText(this, R.string.password_wrong, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
