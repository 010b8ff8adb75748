/*
 * Robolectric tests of the capture path on a 360x640 dp screen at xxhdpi, which is 1080x1920
 * pixels. startOverlayService drives MainActivity into starting OverlayService, answering the
 * capture prompt with RESULT_OK when asked. PhoneScreen.show sets the image the capture reads, and
 * overlays are found in the shadow window manager's list of added views. The tests cover the
 * button's states, the hint, moving and resizing the square, the double-tap scan, the result
 * screen's actions and cropping at the edge. The grant and the session are process-wide, so each
 * test clears them afterwards.
 */
package com.elvorix.screen

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.elvorix.screen.capture.ScreenCaptureManager
import com.elvorix.screen.data.local.ScreenCapturePermissionHolder
import com.elvorix.screen.model.SelectionRect
import com.elvorix.screen.scanner.QrActionHandler
import com.elvorix.screen.service.OverlayService
import com.elvorix.screen.stubs.PhoneScreen
import com.elvorix.screen.ui.launcher.LauncherActivity
import com.elvorix.screen.ui.main.MainActivity
import com.elvorix.screen.ui.result.ResultActivity
import com.elvorix.screen.view.FloatingOverlayView
import com.elvorix.screen.view.HintOverlayView
import com.elvorix.screen.view.SelectionOverlayView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class CaptureFlowTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun releaseCapture() {
        ScreenCaptureManager.releaseSession()
        ScreenCapturePermissionHolder.clear()
    }

    /** The overlay service as the main screen starts it: after a granted capture prompt, or plainly. */
    private fun startOverlayService(granted: Boolean): ServiceController<OverlayService> {
        // With overlay permission granted, MainActivity goes on to start the service.
        ShadowSettings.setCanDrawOverlays(true)
        // With REQUEST_CAPTURE set, main starts the capture prompt for a result.
        val intent = Intent(app, MainActivity::class.java).putExtra("REQUEST_CAPTURE", granted)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        if (granted) {
            val prompt = shadowOf(main).nextStartedActivityForResult
            // Answering RESULT_OK is what saves the grant the service later reads.
            shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_OK, Intent())
        }
        val started = shadowOf(app).nextStartedService
        // Clearing the started activities lets later checks see only activities started after the
        // service.
        clearStartedActivities()
        // The service is built from the intent main started, so it gets main's extras, and it is
        // given one start command.
        return Robolectric.buildService(OverlayService::class.java, started).create().startCommand(0, 1)
    }

    /**
     * Lists the views currently added through the window manager; a removed overlay is no longer
     * in it.
     */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private inline fun <reified T : View> overlay(): T? = overlays().filterIsInstance<T>().firstOrNull()

    /**
     * The button's background color tells its state: translucent red without a session,
     * translucent green with one.
     */
    private fun buttonColor() = (overlay<FloatingOverlayView>()!!.background as GradientDrawable).color!!.defaultColor

    /**
     * A depth-first search that returns the first view of the type, starting with the root itself.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same instant.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY)
        touch(view, MotionEvent.ACTION_MOVE, toX, toY)
        touch(view, MotionEvent.ACTION_UP, toX, toY)
        // The drags end with an UP inside the square, and 0 finishes is expected afterwards, so
        // the pause keeps one drag's UP from pairing with the next as a double tap.
        Thread.sleep(350)
    }

    private fun qrScreen(text: String?): Bitmap {
        val screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        screen.eraseColor(Color.WHITE)
        if (text != null) {
            // A 400x400 code drawn at (340, 760) covers 340 to 740 and 760 to 1160. That is
            // centered on (540, 960) and inside the default 540-pixel square at (270, 690).
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
            // Row-major order: it % 400 is the column and it / 400 is the row.
            val pixels = IntArray(400 * 400) { if (matrix.get(it % 400, it / 400)) Color.BLACK else Color.WHITE }
            screen.setPixels(pixels, 0, 400, 340, 760, 400, 400)
        }
        return screen
    }

    /** Shows the screen, taps the green button and double-taps the square in the middle. */
    private fun scan(text: String?) {
        startOverlayService(granted = true)
        PhoneScreen.show(qrScreen(text))
        overlay<FloatingOverlayView>()!!.performClick()
        val selection = overlay<SelectionOverlayView>()!!
        // Two immediate UP events at the screen's center make the double tap inside the square.
        touch(selection, MotionEvent.ACTION_UP, 540f, 960f)
        touch(selection, MotionEvent.ACTION_UP, 540f, 960f)
        // The square's window is already gone when the double tap returns.
        assertNull(overlay<SelectionOverlayView>())
        // Capture and scan finish asynchronously, so this waits until they start an activity.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
    }

    private fun resultScreen(text: String?): Activity {
        scan(text)
        return launchNextActivity().get()
    }

    @Test
    fun overlayButtonFollowsTheGrant() {
        val service = startOverlayService(granted = false)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // #66FF0000 is translucent red: without a session, a tap opens the launcher in a new task.
        assertEquals(Color.parseColor("#66FF0000"), buttonColor())
        overlay<FloatingOverlayView>()!!.performClick()
        val launcher = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, launcher.component!!.className)
        assertTrue(launcher.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        service.destroy()

        val granted = startOverlayService(granted = true)
        assertEquals(Color.parseColor("#6600FF00"), buttonColor())
        assertTrue(ScreenCaptureManager.isSessionActive())

        // The first TextView inside the button is the close control: it stops the service, and
        // destroy then releases the session and removes the button.
        find(overlay<FloatingOverlayView>()!!, TextView::class.java)!!.performClick()
        assertTrue(shadowOf(granted.get()).isStoppedBySelf)
        granted.destroy()
        assertFalse(ScreenCaptureManager.isSessionActive())
        assertNull(overlay<FloatingOverlayView>())
    }

    @Test
    fun hintShowsUntilTappedOrSwitchedOff() {
        val service = startOverlayService(granted = true)
        // The start intent from main asks for the hint, so it shows on the first start.
        val hint = overlay<HintOverlayView>()!!
        hint.performClick()
        assertNull(overlay<HintOverlayView>())

        // After a tap hides the hint, another SHOW_HINT start brings it back.
        service.get().onStartCommand(Intent().putExtra("SHOW_HINT", true), 0, 2)
        // Checking the box before closing makes shouldShow false, so the later start adds no hint.
        find(overlay<HintOverlayView>()!!, CheckBox::class.java)!!.performClick()
        overlay<HintOverlayView>()!!.performClick()
        service.get().onStartCommand(Intent().putExtra("SHOW_HINT", true), 0, 3)
        assertNull(overlay<HintOverlayView>())
    }

    @Test
    fun squareMovesResizesAndStaysInTheView() {
        val rect = SelectionRect(100, 100, 300, 300)
        var finished = 0
        val view = SelectionOverlayView(app).apply {
            setSelection(rect)
            setOnSelectionFinishedListener { finished++ }
            layout(0, 0, 1080, 1920)
        }
        fun bounds() = listOf(rect.left, rect.top, rect.width, rect.height)

        // A drag inside the square moves it by (50, 60), from (100, 100) to (150, 160).
        drag(view, 200f, 200f, 250f, 260f)
        assertEquals(listOf(150, 160, 300, 300), bounds())
        // The handle sits on the bottom-right corner; the size never drops below 150.
        drag(view, 450f, 460f, 250f, 260f)
        // The handle is at (450, 460), which is (150 + 300, 160 + 300). Dragging it by -200 would
        // give 100, so the size stops at the minimum of 150.
        assertEquals(listOf(150, 160, 150, 150), bounds())
        // A far drag is clamped to 1080 - 150 = 930 and 1920 - 150 = 1770.
        drag(view, 200f, 200f, 2000f, 3000f)
        assertEquals(listOf(930, 1770, 150, 150), bounds())
        // Steps under a pixel add up instead of being dropped.
        touch(view, MotionEvent.ACTION_DOWN, 1000f, 1800f)
        // Four steps of -0.6 add up to -2.4, which moves the square two whole pixels: 930 to 928
        // and 1770 to 1768.
        for (step in 1..4) touch(view, MotionEvent.ACTION_MOVE, 1000f - step * 0.6f, 1800f - step * 0.6f)
        assertEquals(listOf(928, 1768, 150, 150), bounds())
        // A press outside the square moves nothing.
        drag(view, 10f, 10f, 500f, 500f)
        assertEquals(listOf(928, 1768, 150, 150), bounds())
        assertEquals(0, finished)

        // Two UPs outside the square finish nothing; an UP inside right after them finishes the
        // selection once.
        touch(view, MotionEvent.ACTION_UP, 10f, 10f)
        touch(view, MotionEvent.ACTION_UP, 10f, 10f)
        assertEquals(0, finished)
        touch(view, MotionEvent.ACTION_UP, 1000f, 1800f)
        assertEquals(1, finished)
    }

    @Test
    fun doubleTapOnTheSquareScansWhatIsUnderIt() {
        val result = resultScreen("hello 123")
        assertEquals(ResultActivity::class.java, result.javaClass)
        // The result screen shows the decoded text as it is.
        assertEquals("hello 123", result.findViewById<TextView>(R.id.tvResult).text.toString())
    }

    @Test
    fun aScannedLinkOpensAndNoCodeShowsNotFound() {
        // A scanned https link opens directly through ACTION_VIEW, and no result screen is shown.
        scan("https://example.com/x")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://example.com/x"), view.data)
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // activity takes, so the toast branch runs.
        shadowOf(app).checkActivities(true)
        QrActionHandler.handle(app, "tel:123")
        assertEquals(app.getString(R.string.cannot_open_code), ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)
        // The grant and the session are reset here because resultScreen starts another overlay
        // service.
        releaseCapture()

        val result = resultScreen(null)
        assertEquals(app.getString(R.string.qr_not_found), result.findViewById<TextView>(R.id.tvResult).text.toString())
        // With no code found, the open, copy and share buttons are hidden.
        for (id in listOf(R.id.btnOpen, R.id.btnCopy, R.id.btnShare)) {
            assertEquals(View.GONE, result.findViewById<Button>(id).visibility)
        }
    }

    @Test
    fun resultScreenCopiesSharesOpensAndRestarts() {
        val result = resultScreen("example.com")
        click(result, R.id.btnCopy)
        assertEquals("example.com", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast())

        click(result, R.id.btnShare)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent whose EXTRA_TEXT is the scanned text.
        assertEquals("example.com", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        click(result, R.id.btnOpen)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://example.com"), view.data)
        shadowOf(app).checkActivities(true)
        // With activity checking on, the second open fails and shows the cannot-open toast.
        click(result, R.id.btnOpen)
        assertEquals(app.getString(R.string.cannot_open_code), ShadowToast.getTextOfLatestToast())

        // Restart clears the grant, stops the service, reopens main with REQUEST_CAPTURE set and
        // finishes the result screen.
        click(result, R.id.btnRestart)
        assertFalse(ScreenCapturePermissionHolder.isGranted())
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("REQUEST_CAPTURE", false))
        assertTrue(result.isFinishing)

        // A result screen is built directly from the extra, and Close finishes it.
        val closed = Robolectric.buildActivity(ResultActivity::class.java, Intent().putExtra(ResultActivity.EXTRA_QR_RESULT, "x")).setup().get()
        click(closed, R.id.btnClose)
        assertTrue(closed.isFinishing)
    }

    @Test
    fun cropIsClampedAtTheScreenEdge() {
        startOverlayService(granted = true)
        PhoneScreen.show(qrScreen(null))
        // The frame's rows are 1088 pixels wide: the crop stops at the screen's 1080, before the padding.
        val edge = runBlocking { ScreenCaptureManager.captureOnce(app, 1050, 1900, 100, 100) }!!
        assertEquals(30, edge.width)
        assertEquals(20, edge.height)
        PhoneScreen.show(qrScreen(null))
        // An origin off the screen and a zero width still give a 1x1 bitmap, so the crop never
        // drops below one pixel.
        val outside = runBlocking { ScreenCaptureManager.captureOnce(app, -10, 5000, 0, 50) }!!
        assertEquals(1, outside.width)
        assertEquals(1, outside.height)
    }
}
