/*
 * Shows a scanned QR value passed in EXTRA_QR_RESULT and offers copy, share and open actions on
 * it, plus restart and close controls. Every click listener uses the same string read once in
 * onCreate. Restart and close both clear ScreenCapturePermissionHolder and stop OverlayService;
 * restart then opens MainActivity in a fresh task with REQUEST_CAPTURE so consent is asked again,
 * while close ends every activity in the task.
 */
package com.elvorix.screen.ui.result

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elvorix.screen.R
import com.elvorix.screen.data.local.ScreenCapturePermissionHolder
import com.elvorix.screen.databinding.ActivityResultBinding
import com.elvorix.screen.service.OverlayService
import com.elvorix.screen.ui.main.MainActivity
import com.elvorix.screen.util.toast

class ResultActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_QR_RESULT = "extra_qr_result"
    }

    private lateinit var binding: ActivityResultBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string, which takes the normal branch with all actions
        // visible; the open action then reports there is nothing to open.
        val result = intent.getStringExtra(EXTRA_QR_RESULT).orEmpty()

        // This marker value means no code was found: a localized message replaces it and the copy,
        // open and share actions are hidden.
        if (result == "__NO_QR__") {

            binding.tvResult.text =
                getString(R.string.qr_not_found)

            binding.btnOpen.visibility = View.GONE
            binding.btnCopy.visibility = View.GONE
            binding.btnShare.visibility = View.GONE

        } else {

            binding.tvResult.text = result
            binding.btnOpen.visibility = View.VISIBLE
            binding.btnCopy.visibility = View.VISIBLE
            binding.btnShare.visibility = View.VISIBLE
        }
        // The banner is optional: if the asset is missing or cannot be read, the image view is
        // hidden rather than the screen failing.
        try {
            assets.open("banner/banner.png").use { inputStream ->
                val bitmap = BitmapFactory.decodeStream(inputStream)
                binding.imgBanner.setImageBitmap(bitmap)
            }
        } catch (e: Exception) {
            binding.imgBanner.visibility = View.GONE
        }

        binding.btnRestart.visibility = View.VISIBLE

        binding.btnCopy.setOnClickListener {
            val clipboard =
                getSystemService(CLIPBOARD_SERVICE)
                        as ClipboardManager

            clipboard.setPrimaryClip(
                ClipData.newPlainText("QR", result)
            )

            toast(this, getString(R.string.text_copied))
        }

        binding.btnShare.setOnClickListener {
            val shareIntent =
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, result)
                }

            startActivity(
                Intent.createChooser(
                    shareIntent,
                    getString(R.string.share_result)
                )
            )
        }

        binding.btnOpen.setOnClickListener {

            if (result.isBlank()) {
                toast(this, getString(R.string.nothing_to_open))
                return@setOnClickListener
            }

            try {

                val text = result.trim()

                val uriText = when {
                    text.startsWith("http://", true) ||
                            text.startsWith("https://", true) ||
                            text.startsWith("market://", true) ||
                            text.startsWith("intent://", true) ||
                            text.startsWith("mailto:", true) ||
                            text.startsWith("tel:", true) -> text

                    else -> "https://$text"
                }

                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(uriText)
                )

                // A URI that no installed app can handle throws ActivityNotFoundException, which
                // the broad catch below turns into a toast.
                startActivity(intent)

            } catch (e: Exception) {

                toast(this, getString(R.string.cannot_open_code))
            }
        }

        binding.btnRestart.setOnClickListener {

            // permission قبلی کاملاً پاک شود
            ScreenCapturePermissionHolder.clear()

            stopService(
                Intent(
                    this,
                    OverlayService::class.java
                )
            )

            val intent = Intent(
                this,
                MainActivity::class.java
            )

            // REQUEST_CAPTURE makes MainActivity skip its overlay check and open the consent
            // dialog directly.
            intent.putExtra(
                "REQUEST_CAPTURE",
                true
            )

            // NEW_TASK with CLEAR_TASK replaces the whole task, so this screen and any older
            // activities are gone when MainActivity opens.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            )

            startActivity(intent)
            finish()
        }

        binding.btnClose.setOnClickListener {

            ScreenCapturePermissionHolder.clear()

            stopService(
                Intent(this, OverlayService::class.java)
            )

            finishAffinity()
        }
    }
}
