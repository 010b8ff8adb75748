/*
 * Runs a chain of permission steps without showing any layout: first the draw-over-other-apps
 * setting, then the screen-capture consent, and only when both steps pass does it start
 * OverlayService, open MainActivity and finish itself. Both result launchers are registered as
 * fields so they exist before the activity starts, and each callback moves the chain on to the
 * next step.
 */
package com.elvorix.screen.ui.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.elvorix.screen.data.local.ScreenCapturePermissionHolder
import com.elvorix.screen.service.OverlayService
import com.elvorix.screen.ui.main.MainActivity

class LauncherActivity : AppCompatActivity() {

    /**
     * Whatever the user did on the overlay settings screen, the chain goes on to the capture step;
     * the result code is not read.
     */
    private val overlayPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            checkScreenCapturePermission()
        }

    private val screenCaptureLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                ScreenCapturePermissionHolder.save(
                    result.resultCode,
                    result.data!!
                )
                startOverlayService()
            } else {
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // بدون setContentView
        checkOverlayPermission()
    }

    private fun checkOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            overlayPermissionLauncher.launch(intent)
        } else {
            checkScreenCapturePermission()
        }
    }

    private fun checkScreenCapturePermission() {
        // A grant already held from an earlier run skips the consent dialog.
        if (ScreenCapturePermissionHolder.isGranted()) {
            startOverlayService()
            return
        }

        val projectionManager =
            getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        screenCaptureLauncher.launch(
            projectionManager.createScreenCaptureIntent()
        )
    }

    private fun startOverlayService() {
        startForegroundService(
            Intent(this, OverlayService::class.java).apply {
                putExtra("SHOW_HINT", true)
            }
        )

        startActivity(
            Intent(this, MainActivity::class.java)
        )

        // Finishing removes this invisible activity, so Back from MainActivity does not return to
        // it.
        finish()
    }
}
