/*
 * Runs as a foreground service that adds and removes every overlay window it shows: the floating
 * button for the service's whole life, the selection square while it is placed, and the first-use
 * hint. Each start command tries to open a MediaProjection session from the grant kept in
 * ScreenCapturePermissionHolder. A tap with no session opens LauncherActivity; with a session it
 * shows the square, whose finish listener hands the square's bounds to CaptureOrchestrator.
 * onDestroy removes the overlays and then releases the session.
 */
package com.elvorix.screen.service

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.media.projection.MediaProjectionManager
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.elvorix.screen.capture.CaptureOrchestrator
import com.elvorix.screen.capture.ScreenCaptureManager
import com.elvorix.screen.data.local.ScreenCapturePermissionHolder
import com.elvorix.screen.model.SelectionRect
import com.elvorix.screen.ui.launcher.LauncherActivity
import com.elvorix.screen.util.NotificationUtils
import com.elvorix.screen.view.FloatingOverlayView
import com.elvorix.screen.view.HintOverlayView
import com.elvorix.screen.view.SelectionOverlayView

/**
 * Foreground service that keeps the floating button over other apps: red until a capture session
 * runs, then green; a tap on green shows the selection square, and a double tap inside it captures
 * and scans that part of the screen.
 */
class OverlayService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 1
        /**
         * Width and height of the button's window, in raw pixels rather than dp.
         */
        private const val BUTTON_SIZE = 160
    }

    private lateinit var windowManager: WindowManager
    private lateinit var floatingView: FloatingOverlayView
    /**
     * Non-null only while the square is on screen; onFloatingClick checks it so a second tap adds
     * no second square.
     */
    private var selectionView: SelectionOverlayView? = null
    /**
     * Non-null while the hint is shown, so a repeated start command adds it only once.
     */
    private var hintView: HintOverlayView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFICATION_ID, NotificationUtils.buildForegroundNotification(this))
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        floatingView = FloatingOverlayView(this).apply {
            setOnCloseClickListener { stopSelf() }
            setOnClickListener { onFloatingClick() }
        }
        // The button is added once per service instance and removed only in onDestroy.
        windowManager.addView(floatingView, overlayParams(BUTTON_SIZE, BUTTON_SIZE))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start, so a grant saved after the service already exists still opens a
        // session on the next start.
        startCaptureSession()
        if (intent?.getBooleanExtra("SHOW_HINT", false) == true &&
            hintView == null && HintOverlayView.shouldShow(this)
        ) {
            showHint()
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start is requested.
        return START_NOT_STICKY
    }

    /**
     * Gets the projection from the kept grant when no session runs yet; the button turns green once
     * a session is active.
     */
    private fun startCaptureSession() {
        if (ScreenCapturePermissionHolder.isGranted() && !ScreenCaptureManager.isSessionActive()) {
            val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            manager.getMediaProjection(
                ScreenCapturePermissionHolder.resultCode,
                ScreenCapturePermissionHolder.data!!
            )?.let { ScreenCaptureManager.startSession(this, it) }
        }
        // Turns the button green whenever a session is active, including one opened before this
        // start.
        if (ScreenCaptureManager.isSessionActive()) floatingView.setReadyState()
    }

    private fun onFloatingClick() {
        // With no session, the tap opens LauncherActivity instead; the new-task flag is required
        // because a service has no task of its own.
        if (!ScreenCaptureManager.isSessionActive()) {
            startActivity(
                Intent(this, LauncherActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        if (selectionView != null) return

        val metrics = resources.displayMetrics
        // The square's side is half the shorter screen side. On 1080x1920 that is 540 pixels,
        // placed at (270, 690) so that it is centered.
        val size = minOf(metrics.widthPixels, metrics.heightPixels) / 2
        val rect = SelectionRect(
            (metrics.widthPixels - size) / 2,
            (metrics.heightPixels - size) / 2,
            size,
            size
        )
        // The view changes rect in place as the user drags, so the listener reads the final bounds
        // from the same object.
        selectionView = SelectionOverlayView(this).apply {
            setSelection(rect)
            setOnSelectionFinishedListener {
                // The square's window is removed and the field cleared before the capture starts,
                // so the next button tap can show a new square.
                removeOverlay(selectionView)
                selectionView = null
                // The bounds are in the overlay's pixels, the same coordinates the full-screen
                // window gives the square.
                CaptureOrchestrator.captureAndScan(
                    this@OverlayService,
                    rect.left,
                    rect.top,
                    rect.width,
                    rect.height
                )
            }
        }
        // A full-screen window lets the square be dragged anywhere on the screen.
        windowManager.addView(
            selectionView,
            overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        )
    }

    private fun showHint() {
        hintView = HintOverlayView(this).apply {
            // Any click on the hint removes it and clears the field, so a later SHOW_HINT start
            // can add it again.
            setOnClickListener {
                removeOverlay(hintView)
                hintView = null
            }
        }
        windowManager.addView(
            hintView,
            overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.CENTER }
        )
    }

    /**
     * TYPE_APPLICATION_OVERLAY draws over other apps. FLAG_NOT_FOCUSABLE leaves key input to the
     * app below while the window still receives touches, and windows are placed from the screen's
     * top-left corner.
     */
    private fun overlayParams(width: Int, height: Int) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START }

    private fun removeOverlay(view: View?) {
        // Null views are skipped, so onDestroy can pass overlays that were never shown.
        view?.let { windowManager.removeView(it) }
    }

    override fun onDestroy() {
        removeOverlay(hintView)
        removeOverlay(selectionView)
        removeOverlay(floatingView)
        // The session is released after the overlays are removed.
        ScreenCaptureManager.releaseSession()
        super.onDestroy()
    }
}
