package com.elvorix.screen.manager

import android.content.Context

/**
 * Counts the app's launches; from the VERIFICATION_LAUNCH_THRESHOLD-th launch on, verification may
 * be due and the server is asked.
 */
class UsageManager(context: Context) {
    companion object {
        const val VERIFICATION_LAUNCH_THRESHOLD = 3
        private const val PREFS_NAME = "usage_preferences"
        private const val KEY_LAUNCH_COUNT = "launch_count"
    }

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun onAppLaunched() {
        preferences.edit().putInt(KEY_LAUNCH_COUNT, launchCount() + 1).apply()
    }

    fun shouldStartVerification(): Boolean = launchCount() >= VERIFICATION_LAUNCH_THRESHOLD

    private fun launchCount(): Int = preferences.getInt(KEY_LAUNCH_COUNT, 0)
}
