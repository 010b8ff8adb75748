package com.elvorix.screen.util

import android.content.Context
import android.widget.Toast

/**
 * Shows a short toast; call it from a thread with a Looper, such as the main thread.
 */
fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
