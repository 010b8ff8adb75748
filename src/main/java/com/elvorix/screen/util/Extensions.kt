/*
 * Shows a short-duration toast, wrapping the makeText and show pair in a single call.
 */
package com.elvorix.screen.util

import android.content.Context
import android.widget.Toast

fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
