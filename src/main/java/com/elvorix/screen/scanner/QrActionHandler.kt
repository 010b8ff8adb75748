package com.elvorix.screen.scanner

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.elvorix.screen.R
import com.elvorix.screen.util.toast

object QrActionHandler {

    /**
     * Opens an https, mailto or tel text in the app that takes it. The context may be a service,
     * so the activity starts in a new task.
     */
    fun handle(context: Context, text: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(text))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(context, context.getString(R.string.cannot_open_code))
        }
    }
}
