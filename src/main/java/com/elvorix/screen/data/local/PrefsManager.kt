/*
 * Keeps the signed-up e-mail and the server's access token in a private preferences file. Writes
 * use apply(), so they are queued rather than written at once, and each getter returns null until
 * its value is stored.
 */
package com.elvorix.screen.data.local

import android.content.Context

/**
 * The account's e-mail and access token, kept in SharedPreferences.
 */
class PrefsManager(context: Context) {
    companion object {
        private const val PREFS_NAME = "auth_preferences"
        private const val KEY_EMAIL = "email"
        private const val KEY_TOKEN = "access_token"
    }

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveEmail(email: String) {
        preferences.edit().putString(KEY_EMAIL, email).apply()
    }

    fun getEmail(): String? = preferences.getString(KEY_EMAIL, null)

    fun saveToken(token: String) {
        preferences.edit().putString(KEY_TOKEN, token).apply()
    }

    fun getToken(): String? = preferences.getString(KEY_TOKEN, null)

    /**
     * Removes every key in this file, so both the e-mail and the token are dropped together.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }
}
