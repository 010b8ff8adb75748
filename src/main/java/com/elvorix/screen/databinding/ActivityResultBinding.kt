/*
 * Binds the result screen: the decoded text, the open, copy, share, restart and close buttons, and
 * a banner image. The tests hide the open, copy and share buttons when no code was found.
 */
package com.elvorix.screen.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvorix.screen.R

/** Written by hand in place of the view-binding generator: binds res/layout/activity_result.xml. */
class ActivityResultBinding private constructor(val root: LinearLayout) {
    val tvResult: TextView = root.findViewById(R.id.tvResult)
    val btnOpen: Button = root.findViewById(R.id.btnOpen)
    val btnCopy: Button = root.findViewById(R.id.btnCopy)
    val btnShare: Button = root.findViewById(R.id.btnShare)
    val btnRestart: Button = root.findViewById(R.id.btnRestart)
    val btnClose: Button = root.findViewById(R.id.btnClose)
    val imgBanner: ImageView = root.findViewById(R.id.imgBanner)

    companion object {
        // Inflated without a parent. The root must be a LinearLayout for the cast, and every id
        // above must exist in the layout or construction fails.
        fun inflate(inflater: LayoutInflater): ActivityResultBinding =
            ActivityResultBinding(inflater.inflate(R.layout.activity_result, null, false) as LinearLayout)
    }
}
