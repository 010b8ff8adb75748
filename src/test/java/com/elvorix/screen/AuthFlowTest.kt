/*
 * Robolectric tests of sign-up and e-mail verification against the account server from
 * accountServer(), which is started before and stopped after each test. launchAndRoute acts as one
 * app launch and returns the screen that routing lands on, so successive calls count as successive
 * launches. The tests cover registration with and without the server, routing by usage, wrong and
 * resent codes, and postponing.
 */
package com.elvorix.screen

import android.app.Activity
import android.widget.EditText
import com.elvorix.screen.ui.auth.RegisterActivity
import com.elvorix.screen.ui.auth.VerifyCodeActivity
import com.elvorix.screen.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = accountServer()

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.stop()

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * The request finishes asynchronously, so this waits for the next started activity and then
     * launches it.
     */
    private fun register(email: String): Activity {
        val register = launchAndRoute()
        type(register, R.id.etEmail, email)
        click(register, R.id.btnRegister)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return launchNextActivity().get()
    }

    private fun awaitToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun registerSavesTheEmailAndOpensMain() {
        val register = launchAndRoute()
        assertEquals(RegisterActivity::class.java, register.javaClass)

        // An empty field is refused at once: the toast is checked without waiting, and nothing is
        // started.
        click(register, R.id.btnRegister)
        assertEquals(app.getString(R.string.enter_email_required), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        type(register, R.id.etEmail, " a@b.c ")
        click(register, R.id.btnRegister)
        awaitToast(app.getString(R.string.registration_completed))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(false, server.lastCode("a@b.c").isNullOrEmpty())

        // A new register screen is filled in from the stored e-mail.
        val next = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        assertEquals("a@b.c", next.findViewById<EditText>(R.id.etEmail).text.toString())
    }

    @Test
    fun registerWithTheServerDownStillOpensMain() {
        // With the server down, registration still saves the e-mail locally, shows a toast and
        // opens main.
        server.stop()
        val main = register("a@b.c")
        assertEquals(app.getString(R.string.server_unavailable_local_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java, main.javaClass)
    }

    /** Registers, then launches until verification is due and the splash opens the code screen. */
    private fun openVerifyScreen(): Activity {
        register("a@b.c")
        // Below the launch threshold the server is not asked.
        assertEquals(MainActivity::class.java, launchAndRoute().javaClass)
        // This is the third launch, which reaches VERIFICATION_LAUNCH_THRESHOLD (3), so the server
        // is asked and the code screen opens.
        return launchAndRoute().also { assertEquals(VerifyCodeActivity::class.java, it.javaClass) }
    }

    @Test
    fun launchRoutesByUsage() {
        openVerifyScreen()
        // Once verification is due, a launch that cannot reach the server falls back to main.
        server.stop()
        assertEquals(MainActivity::class.java, launchAndRoute().javaClass)
    }

    @Test
    fun verifyCodeChecksTheLatestCode() {
        val verify = openVerifyScreen()

        // Five digits are refused before any request, so the toast is checked without waiting.
        type(verify, R.id.etCode, "12345")
        click(verify, R.id.btnVerify)
        assertEquals(app.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast())

        val firstCode = server.lastCode("a@b.c")!!
        click(verify, R.id.btnResend)
        awaitToast(app.getString(R.string.new_code_sent))
        val code = server.lastCode("a@b.c")!!

        // If the resend issued the same code, a wrong one is made by adding one modulo a million
        // and padding to six digits, so 999999 becomes 000000.
        val wrong = if (firstCode != code) firstCode else ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        type(verify, R.id.etCode, wrong)
        click(verify, R.id.btnVerify)
        // The server's 400 answer appears in a toast, and the screen stays open for another try.
        waitUntil { ShadowToast.getTextOfLatestToast().orEmpty().contains("400") }
        assertFalse(verify.isFinishing)

        type(verify, R.id.etCode, code)
        click(verify, R.id.btnVerify)
        awaitToast(app.getString(R.string.email_verified))
        // After the right code, the screen shows the toast, finishes and opens main.
        waitUntil { verify.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Verified: the next due launch goes straight to main.
        assertEquals(MainActivity::class.java, launchAndRoute().javaClass)
    }

    @Test
    fun postponeOpensMainAndLaterLaunchesSkipTheCode() {
        val verify = openVerifyScreen()
        // Postponing finishes the code screen, opens main, and keeps later launches away from the
        // code screen.
        click(verify, R.id.btnPostpone)
        waitUntil { verify.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(MainActivity::class.java, launchAndRoute().javaClass)
    }
}
