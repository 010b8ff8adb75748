package com.elvorix.screen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import com.elvorix.screen.stubs.AccountServerReplacement
import java.net.URI
import java.time.Duration
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until the condition holds: network answers arrive on other threads. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** The account-server replacement on the port of the app's api_base_url setting. */
fun accountServer(): AccountServerReplacement {
    val app = RuntimeEnvironment.getApplication()
    return AccountServerReplacement(URI(app.getString(R.string.api_base_url)).port)
}

/** Starts the activity that the app last asked Android to start, as Android would. */
fun launchNextActivity(): ActivityController<out Activity> {
    val intent: Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertNotNull("no activity was started", intent)
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent!!.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup()
}

fun clearStartedActivities() {
    while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) continue
}

/** Launches the app as the launcher does and returns the screen that the splash opens. */
fun launchAndRoute(): Activity {
    launchApp()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    waitUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
    return launchNextActivity().get()
}

fun click(activity: Activity, id: Int) = activity.findViewById<Button>(id).performClick()

/** The app's launcher activity, started from the launcher's intent. */
fun launchApp(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    clearStartedActivities()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup()
}
