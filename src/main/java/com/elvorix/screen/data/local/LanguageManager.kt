package com.elvorix.screen.data.local

import android.content.Context
import com.elvorix.screen.util.LanguageHelper

/**
 * The app's language ("fa" or "en"), stored in preferences and applied through LanguageHelper.
 */
class LanguageManager(context: Context) {
    companion object {
        private const val PREFS_NAME = "language_preferences"
        private const val KEY_LANGUAGE = "language"
    }

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * "fa" until a language is stored, as LanguageHelper falls back. Setting it stores and applies it.
     */
    var language: String
        get() = preferences.getString(KEY_LANGUAGE, null) ?: "fa"
        set(value) {
            preferences.edit().putString(KEY_LANGUAGE, value).apply()
            LanguageHelper.setLanguage(value)
        }

    fun applySavedLanguage() {
        LanguageHelper.setLanguage(language)
    }
}
