/*
 * Hosts the home screen with language, share, exit and contact controls, and also re-asks for
 * screen-capture consent. When started with the REQUEST_CAPTURE extra, onCreate clears the stored
 * grant and opens the consent dialog; the callback stores a new grant, starts OverlayService and
 * finishes whatever the answer. Without that extra, the overlay permission is checked, and
 * onResume calls startForegroundService again each time the activity returns with that permission
 * held. ScreenCapturePermissionHolder is the state shared with the launcher and result screens.
 */
package com.elvorix.screen.ui.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.elvorix.screen.R
import com.elvorix.screen.data.local.LanguageManager
import com.elvorix.screen.data.local.ScreenCapturePermissionHolder
import com.elvorix.screen.databinding.ActivityMainBinding
import com.elvorix.screen.service.OverlayService
import com.elvorix.screen.util.toast

class MainActivity : AppCompatActivity() {


    /**
     * The stored code "fa" picks the Farsi background and label; any other value, including an
     * unknown code, gets the English look.
     */
    private fun updateLanguageButton(language: String) {

        val isFarsi = language == "fa"

        binding.btnLanguage.setBackgroundResource(
            if (isFarsi)
                R.drawable.bg_language_farsi
            else
                R.drawable.bg_language_english
        )

        binding.btnLanguage.text =
            if (isFarsi) "فا" else "En"
    }
    companion object {
        private const val TAG = "QR_TEST"
    }

    private lateinit var binding: ActivityMainBinding

    /**
     * This callback clears the holder on denial and finishes the activity whatever the outcome, so
     * the screen closes once consent is answered.
     */
    private val captureLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            Log.d(TAG, "MediaProjection resultCode=${result.resultCode}")

            if (result.resultCode == Activity.RESULT_OK && result.data != null) {

                Log.d(TAG, "MediaProjection permission granted")

                ScreenCapturePermissionHolder.save(
                    result.resultCode,
                    result.data!!
                )

                Log.d(TAG, "Permission saved in ScreenCapturePermissionHolder")

                // SHOW_HINT is sent only on this path and by the launcher; startOverlay sends no
                // extras.
                val serviceIntent = Intent(this, OverlayService::class.java).apply {
                    putExtra("SHOW_HINT", true)
                }
                startForegroundService(serviceIntent)

            } else {

                Log.e(TAG, "MediaProjection permission denied")

                ScreenCapturePermissionHolder.clear()
            }

            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)

        binding =
            ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding.root)

        val languageManager =
            LanguageManager(this)

        updateLanguageButton(languageManager.language)

        binding.btnLanguage.setOnClickListener {

            val currentLanguage =
                languageManager.language

            val newLanguage =
                if (currentLanguage == "fa")
                    "en"
                else
                    "fa"

            languageManager.language =
                newLanguage

            // recreate() runs onCreate again, which redraws the button from the newly saved value.
            recreate()
        }

        binding.btnShare.setOnClickListener {
            shareApp()
        }

        binding.btnExit.setOnClickListener {

            stopService(
                Intent(this, OverlayService::class.java)
            )

            // Exit stops the service and drops the stored grant before closing every activity in
            // the task.
            ScreenCapturePermissionHolder.clear()

            finishAffinity()
        }

        binding.tvAbout.setOnClickListener {

            val intent = Intent(
                Intent.ACTION_SENDTO
            ).apply {

                data = Uri.parse(
                    "mailto:support@screen-support.example"
                )

                putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Screen QR Scanner Support"
                )
            }

            // ACTION_SENDTO with a mailto URI throws ActivityNotFoundException when no mail app is
            // installed, so a toast is shown instead.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                toast(this, getString(R.string.no_email_app))
            }
        }

        val requestCapture = intent.getBooleanExtra("REQUEST_CAPTURE", false)

        // Capture mode returns before the overlay check, so a restart from ResultActivity goes
        // straight to the consent dialog.
        if (requestCapture) {
            requestCapturePermission()
            return
        }

        checkOverlayPermission()
    }

    override fun onResume() {
        super.onResume()

        // Returning from the overlay settings screen lands here, which is how the service starts
        // once the permission is granted there; capture mode is skipped so the service waits for
        // new consent.
        if (Settings.canDrawOverlays(this)) {
            val requestCapture = intent.getBooleanExtra("REQUEST_CAPTURE", false)

            if (!requestCapture) {
                startOverlay()
            }
        }
    }

    private fun checkOverlayPermission() {

        if (Settings.canDrawOverlays(this)) {

            startOverlay()

        } else {

            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )

            // No result launcher is used here; onResume picks up the outcome.
            startActivity(intent)
        }
    }

    /**
     * Clears any earlier grant before the system consent dialog, so a refused or cancelled dialog
     * leaves nothing stored behind.
     */
    private fun requestCapturePermission() {

        Log.d(TAG, "requestCapturePermission()")

        // حتماً permission قبلی پاک شود
        ScreenCapturePermissionHolder.clear()

        val manager =
            getSystemService(
                MEDIA_PROJECTION_SERVICE
            ) as MediaProjectionManager

        captureLauncher.launch(
            manager.createScreenCaptureIntent()
        )
    }

    private fun startOverlay() {

        Log.d(TAG, "startOverlay()")

        val serviceIntent = Intent(
            this,
            OverlayService::class.java
        )

        startForegroundService(serviceIntent)
    }

    private fun shareApp() {

        val intent = Intent(Intent.ACTION_SEND)

        intent.type = "text/plain"

        intent.putExtra(
            Intent.EXTRA_TEXT,
            "https://myket.ir/app/com.elvorix.screen"
        )

        startActivity(
            Intent.createChooser(
                intent,
                "اشتراک گذاری برنامه"
            )
        )
    }
}
