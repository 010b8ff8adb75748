/*
 * Lets the user enter a six-character code, ask for a new one, or put verification off, each
 * through AuthRepository inside lifecycleScope. onCreate gives the repository its own
 * PrefsManager. Each button shows the progress bar before it launches and hides it once the call
 * returns. MainActivity opens, and this screen finishes, only after a successful verify or after
 * any postpone. A failed verify or resend stays on this screen and toasts the exception's message,
 * or a string resource when there is no message.
 */
package com.elvorix.screen.ui.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.elvorix.screen.R
import com.elvorix.screen.data.local.PrefsManager
import com.elvorix.screen.data.remote.NetworkModule
import com.elvorix.screen.data.repository.AuthRepository
import com.elvorix.screen.databinding.ActivityVerifyCodeBinding
import com.elvorix.screen.ui.main.MainActivity
import com.elvorix.screen.util.toast
import kotlinx.coroutines.launch

class VerifyCodeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVerifyCodeBinding
    private lateinit var repository: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVerifyCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = AuthRepository(NetworkModule.apiService).also {
            it.attachPrefs(PrefsManager(this))
        }

        binding.btnVerify.setOnClickListener { verify() }
        binding.btnResend.setOnClickListener { resend() }
        binding.btnPostpone.setOnClickListener { postpone() }
    }

    private fun verify() {
        val code = binding.etCode.text.toString().trim()
        // Only the length is checked, so "12345" is rejected here while "abcdef" is sent on to the
        // repository.
        if (code.length != 6) {
            toast(this, getString(R.string.invalid_code)); return
        }
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = repository.verifyOtp(code)
            binding.progressBar.visibility = View.GONE
            if (result.isSuccess) {
                toast(this@VerifyCodeActivity, getString(R.string.email_verified))
                startActivity(Intent(this@VerifyCodeActivity, MainActivity::class.java))
                finish()
            } else {
                // If the failure has no exception or its message is null, the generic invalid-code
                // text is shown instead.
                toast(this@VerifyCodeActivity,
                    result.exceptionOrNull()?.message ?: getString(R.string.invalid_code))
            }
        }
    }

    private fun resend() {
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = repository.sendOtp()
            binding.progressBar.visibility = View.GONE
            if (result.isSuccess) {
                toast(this@VerifyCodeActivity, getString(R.string.new_code_sent))
            } else {
                toast(this@VerifyCodeActivity,
                    result.exceptionOrNull()?.message ?: getString(R.string.send_code_failed))
            }
        }
    }

    private fun postpone() {
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            // The return value is never read, so the user reaches MainActivity whatever postpone
            // produced.
            repository.postpone()
            binding.progressBar.visibility = View.GONE
            startActivity(Intent(this@VerifyCodeActivity, MainActivity::class.java))
            finish()
        }
    }
}
