/*
 * Decides which screen to open when the app starts. It applies the saved language, shows the
 * splash layout, records the launch with UsageManager, then waits briefly and routes the user.
 * With no saved email it opens registration. Otherwise it opens the main screen unless
 * UsageManager asks for a verification check. When it does, the AuthRepository usage call chooses
 * between the verification screen and the main screen. Every branch calls finish(), so Back never
 * returns to the splash.
 */
package com.elvorix.screen.ui.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.elvorix.screen.data.local.LanguageManager
import com.elvorix.screen.data.local.PrefsManager
import com.elvorix.screen.data.remote.NetworkModule
import com.elvorix.screen.data.repository.AuthRepository
import com.elvorix.screen.databinding.ActivitySplashBinding
import com.elvorix.screen.manager.UsageManager
import com.elvorix.screen.ui.auth.RegisterActivity
import com.elvorix.screen.ui.auth.VerifyCodeActivity
import com.elvorix.screen.ui.main.MainActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySplashBinding
    private lateinit var prefs: PrefsManager
    private lateinit var repository: AuthRepository
    private lateinit var usageManager: UsageManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the layout is inflated, so the views are created after the saved language
        // has been applied.
        LanguageManager(this).applySavedLanguage()
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = PrefsManager(this)
        usageManager = UsageManager(this)
        repository = AuthRepository(NetworkModule.apiService)
        // Prefs are attached before the coroutine below makes any repository call.
        repository.attachPrefs(prefs)
        // The launch is recorded before shouldStartVerification is read in the coroutine, so that
        // check sees this launch already counted.
        usageManager.onAppLaunched()
        // lifecycleScope cancels this block if the activity is destroyed during the delay, so no
        // navigation starts on a dead activity.
        lifecycleScope.launch {
            delay(500L)
            val email = prefs.getEmail()
            // A null, empty or whitespace-only email all count as not registered.
            if (email.isNullOrBlank()) {
                startActivity(Intent(this@SplashActivity, RegisterActivity::class.java))
                finish()
                return@launch
            }
            // When no check is due, the main screen opens without any network call.
            if (!usageManager.shouldStartVerification()) {
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
                return@launch
            }
            repository.usage()
                .onSuccess { usage ->
                    if (usage.verificationRequired) {
                        startActivity(Intent(this@SplashActivity, VerifyCodeActivity::class.java))
                    } else {
                        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    }
                    finish()
                }
                .onFailure {
                    // A failed usage request falls back to the main screen, so a network error
                    // never leaves the user stuck on the splash.
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }
        }
    }
}
