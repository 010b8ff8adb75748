/*
 * Stand-in for the phone's per-app language, which Robolectric only stores: as Android 13+ does,
 * LocaleManager.setApplicationLocales (what AppCompatDelegate.setApplicationLocales calls there)
 * also puts the language into the app's configuration, so screens created from then on use it.
 * Registered as a Robolectric shadow (src/test/resources/robolectric.properties).
 */
package com.elvorix.screen.stubs

import android.app.LocaleManager
import android.os.LocaleList
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

@Implements(value = LocaleManager::class, minSdk = 33)
class ShadowPhoneLocaleManager : ShadowLocaleManager() {
    @Implementation
    override fun setApplicationLocales(packageName: String, locales: LocaleList) {
        super.setApplicationLocales(packageName, locales)
        if (!locales.isEmpty) RuntimeEnvironment.setQualifiers("+" + locales[0].language)
    }
}
