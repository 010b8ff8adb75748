/*
 * Robolectric tests that drive MainActivity and LauncherActivity through language switching,
 * sharing, the support mail, exit, the overlay permission and the screen-capture grant. They check
 * the results through the application shadow's queues of started and stopped services and
 * activities. Each nextStarted… read removes one entry from its queue, so the order of the asserts
 * follows the order the app starts things. ScreenCapturePermissionHolder keeps the capture grant
 * outside any activity and is called without an instance, so the tests share it.
 */
package com.elvorix.screen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.elvorix.screen.data.local.ScreenCapturePermissionHolder
import com.elvorix.screen.service.OverlayService
import com.elvorix.screen.ui.auth.RegisterActivity
import com.elvorix.screen.ui.launcher.LauncherActivity
import com.elvorix.screen.ui.main.MainActivity
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    /**
     * The application shadow records every startActivity and startService made through any
     * activity of the app, so the tests read their results here rather than from a single
     * activity.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A grant left from one test would carry into the next, and a kept grant makes the launcher
     * skip its capture prompt (see launcherWithAKeptGrantSkipsThePromptAndARefusalJustFinishes).
     */
    @After
    fun dropGrant() = ScreenCapturePermissionHolder.clear()

    private fun languageButton(activity: Activity) = activity.findViewById<Button>(R.id.btnLanguage)

    private fun assertLanguageButton(activity: Activity, label: String, background: Int) {
        assertEquals(label, languageButton(activity).text.toString())
        // createdFromResId names the drawable resource that the background was inflated from, so
        // the language's colour is checked by resource id, not by pixels.
        assertEquals(background, shadowOf(languageButton(activity).background).createdFromResId)
    }

    /**
     * Returns null once the queue is empty, which lets assertNull show that no service was
     * started.
     */
    private fun nextStartedService(): Intent? = shadowOf(app).nextStartedService

    @Test
    fun languageSwitchIsStoredAndApplied() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertLanguageButton(controller.get(), "فا", R.drawable.bg_language_farsi)

        languageButton(controller.get()).performClick()
        // Runs the work that the click posted to the main looper, so the new language is applied
        // before the labels are read.
        shadowOf(Looper.getMainLooper()).idle()
        val english = controller.get()
        assertLanguageButton(english, "En", R.drawable.bg_language_english)
        assertEquals("Exit", english.findViewById<Button>(R.id.btnExit).text.toString())

        // A relaunch through the splash keeps English.
        val register = launchAndRoute()
        assertEquals(RegisterActivity::class.java, register.javaClass)
        assertEquals("Register", register.findViewById<Button>(R.id.btnRegister).text.toString())

        // A second click switches back, so the button toggles between the two languages.
        languageButton(english).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertLanguageButton(controller.get(), "فا", R.drawable.bg_language_farsi)
    }

    @Test
    fun shareSupportAndExit() {
        // With overlay access granted, setting up MainActivity starts OverlayService;
        // withoutOverlayAccessMainOpensTheSetting shows the other branch.
        ShadowSettings.setCanDrawOverlays(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(OverlayService::class.java.name, nextStartedService()!!.component!!.className)

        main.findViewById<Button>(R.id.btnShare).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/app/com.elvorix.screen"))

        main.findViewById<TextView>(R.id.tvAbout).performClick()
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("Screen QR Scanner Support", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // In this mode, starting an intent that no installed activity resolves fails as it would
        // on a device, and with no mail app the second click must show the no_email_app toast. The
        // flag is reset afterwards so that later starts are not checked.
        shadowOf(app).checkActivities(true)
        main.findViewById<TextView>(R.id.tvAbout).performClick()
        assertEquals(app.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)

        // A saved grant lets the test show that exit clears it, as well as stopping OverlayService
        // and finishing.
        ScreenCapturePermissionHolder.save(Activity.RESULT_OK, Intent())
        main.findViewById<Button>(R.id.btnExit).performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(ScreenCapturePermissionHolder.isGranted())
        assertTrue(main.isFinishing)
    }

    @Test
    fun withoutOverlayAccessMainOpensTheSetting() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertNull(nextStartedService())
    }

    /**
     * Starts MainActivity with REQUEST_CAPTURE, takes the capture prompt it started for a result
     * and answers it with resultCode, as the system dialog would.
     */
    private fun requestCapture(resultCode: Int): Activity {
        ShadowSettings.setCanDrawOverlays(true)
        val intent = Intent(app, MainActivity::class.java).putExtra("REQUEST_CAPTURE", true)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val prompt = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(prompt.intent, resultCode, Intent())
        return main
    }

    @Test
    fun captureRequestKeepsTheGrantAndStartsTheServiceWithTheHint() {
        val main = requestCapture(Activity.RESULT_OK)
        assertTrue(ScreenCapturePermissionHolder.isGranted())
        assertTrue(nextStartedService()!!.getBooleanExtra("SHOW_HINT", false))
        assertTrue(main.isFinishing)

        // The OK call above has already saved a grant, so this refusal shows that the grant does
        // not survive a cancelled prompt. The activity finishes either way.
        val refused = requestCapture(Activity.RESULT_CANCELED)
        assertFalse(ScreenCapturePermissionHolder.isGranted())
        assertTrue(refused.isFinishing)
    }

    @Test
    fun launcherAsksForOverlayThenCaptureThenStartsTheService() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val overlay = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
        // The settings request targets this package through a package: URI.
        assertEquals(Uri.parse("package:com.elvorix.screen"), overlay.intent.data)

        // Even when the settings screen returns RESULT_CANCELED, the launcher goes on to the
        // capture prompt.
        shadowOf(launcher).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null)
        val prompt = shadowOf(launcher).nextStartedActivityForResult
        shadowOf(launcher).receiveResult(prompt.intent, Activity.RESULT_OK, Intent())
        assertTrue(ScreenCapturePermissionHolder.isGranted())
        assertTrue(nextStartedService()!!.getBooleanExtra("SHOW_HINT", false))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun launcherWithAKeptGrantSkipsThePromptAndARefusalJustFinishes() {
        ShadowSettings.setCanDrawOverlays(true)
        ScreenCapturePermissionHolder.save(Activity.RESULT_OK, Intent())
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        assertTrue(nextStartedService()!!.getBooleanExtra("SHOW_HINT", false))
        // No capture prompt: the main screen is all that opens.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)

        // Overlay access is still granted, so without a kept grant the next launcher goes straight
        // to the capture prompt. Refusing that prompt starts no service and only finishes the
        // launcher.
        ScreenCapturePermissionHolder.clear()
        val refused = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val prompt = shadowOf(refused).nextStartedActivityForResult
        shadowOf(refused).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
        assertFalse(ScreenCapturePermissionHolder.isGranted())
        assertNull(nextStartedService())
        assertTrue(refused.isFinishing)
    }
}
