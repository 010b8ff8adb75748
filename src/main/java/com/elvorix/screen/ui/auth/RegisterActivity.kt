/*
 * Collects an email, saves it through PrefsManager, asks AuthRepository to register it, and then
 * opens MainActivity whether or not that call succeeded. onCreate sets up the binding, prefs and
 * repository before it attaches the button listener, so register() can use all three lateinit
 * fields. The saved email is read back into the field the next time this screen is created.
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
import com.elvorix.screen.databinding.ActivityRegisterBinding
import com.elvorix.screen.ui.main.MainActivity
import com.elvorix.screen.util.toast
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRegisterBinding
    private lateinit var repository: AuthRepository
    private lateinit var prefs: PrefsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = PrefsManager(this)
        repository = AuthRepository(NetworkModule.apiService).also { it.attachPrefs(prefs) }

        // Pre-fill saved email
        prefs.getEmail()?.let { binding.etEmail.setText(it) }

        binding.btnRegister.setOnClickListener { register() }
    }

    private fun register() {
        val email = binding.etEmail.text.toString().trim()
        // Input made only of whitespace trims to empty and is rejected here, before the spinner
        // shows or a coroutine starts.
        if (email.isBlank()) {
            toast(this, getString(R.string.enter_email_required)); return
        }

        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Save locally first
            prefs.saveEmail(email)
            // This runs in lifecycleScope, so the coroutine is cancelled if the activity is
            // destroyed first. The email is already stored locally by this point.
            val result = repository.register(email)
            binding.progressBar.visibility = View.GONE
            if (result.isSuccess) {
                toast(this@RegisterActivity, getString(R.string.registration_completed))
            } else {
                toast(this@RegisterActivity, getString(R.string.server_unavailable_local_saved))
            }
            // Go to main regardless
            startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
            // finish drops this activity so it does not stay beneath MainActivity.
            finish()
        }
    }
}
