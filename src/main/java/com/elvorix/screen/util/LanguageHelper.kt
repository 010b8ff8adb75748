/*
 * Sets and reads the app-wide locale through AppCompatDelegate's per-app language API.
 */
package com.elvorix.screen.util

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object LanguageHelper {
    fun setLanguage(languageCode: String) {
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags(languageCode)
        )
    }

    fun currentLanguage(): String {
        val locales = AppCompatDelegate.getApplicationLocales()
        // Only the language part of the first locale is returned, so "en-US" gives "en"; an empty
        // list or a null first entry gives "fa".
        return if (locales.isEmpty) "fa" else locales[0]?.language ?: "fa"
    }
}
