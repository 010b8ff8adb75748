package com.elvorix.screen

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * README's start, kept out of the test run: starts the account-server replacement, then does what
 * Android does when the app's icon is tapped, and prints the screen that the app lands on.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val server = accountServer().apply { start() }
        try {
            val screen = launchAndRoute()
            println("Opened: ${screen.javaClass.simpleName}")
            printTexts(screen.window.decorView)
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
            println("  ${view.javaClass.simpleName}: ${view.text.ifEmpty { "(${view.hint})" }}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
