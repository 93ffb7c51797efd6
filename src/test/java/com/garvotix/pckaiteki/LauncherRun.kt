/*
 * Starts the launcher activity on a 360x640dp xhdpi screen with native graphics, so views are
 * really measured and drawn. It prints every text the form holds and renders the form to a PNG.
 * The file also holds two helpers used by the other test classes: launchFromLauncher and
 * scheduleAlwaysOutside.
 */
package com.garvotix.pckaiteki

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test (the plain test run leaves it out): `mvn test -Dtest=LauncherRun` starts the app under
 * Robolectric as the phone's launcher does, prints the texts the screen holds and writes
 * target/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LauncherRun {
    @Test
    fun run() {
        // Child 0 of android.R.id.content is the ScrollView, and its child 0 is the LinearLayout
        // holding the form.
        val content = (launchFromLauncher().get().findViewById<ViewGroup>(android.R.id.content)
            .getChildAt(0) as ViewGroup).getChildAt(0)
        print(content)
        // The sizes come from real layout under native graphics mode.
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        // Filling white first keeps unpainted areas from being transparent in the PNG.
        Canvas(bitmap).apply { drawColor(Color.WHITE) }.also { content.draw(it) }
        File("target/launcher.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("written: target/launcher.png")
    }

    private fun print(view: View) {
        // EditText and CompoundButton are subclasses of TextView, so they must be matched before
        // TextView. An empty input prints its hint in brackets, and switches print their state.
        when (view) {
            is ViewGroup -> (0 until view.childCount).forEach { print(view.getChildAt(it)) }
            is EditText -> println("[${view.text.ifEmpty { view.hint ?: "" }}]")
            is CompoundButton -> println((if (view.isChecked) "(ON) " else "(OFF) ") + view.text)
            is TextView -> println(view.text)
        }
    }
}

/** Resolves the MAIN/LAUNCHER activity from the manifest and starts it with the launcher's intent. */
fun launchFromLauncher(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    // single() fails unless the manifest declares exactly one MAIN/LAUNCHER activity.
    val info = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(info.name) as Class<Activity>
    // The explicit component plus NEW_TASK mirrors how the launcher starts the app. setup() runs
    // create, start and resume.
    return Robolectric.buildActivity(type, launcher.setClassName(info.packageName, info.name)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup()
}

/** Allowed hours where start equals end: every minute of the day is outside. */
fun scheduleAlwaysOutside() {
    val app = RuntimeEnvironment.getApplication()
    // Prefs treats equal start and end times as never allowed, so every moment counts as outside.
    Prefs.setSchedule(app, "00:00", "00:00")
    Prefs.setScheduleEnabled(app, true)
}
