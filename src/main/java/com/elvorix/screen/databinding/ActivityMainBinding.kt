/*
 * Binds the main screen's layout: its language, share and exit buttons and the about text. Each
 * view is looked up once, when the binding is built.
 */
package com.elvorix.screen.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.elvorix.screen.R

/** Written by hand in place of the view-binding generator: binds res/layout/activity_main.xml. */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    val btnLanguage: Button = root.findViewById(R.id.btnLanguage)
    val btnShare: Button = root.findViewById(R.id.btnShare)
    val btnExit: Button = root.findViewById(R.id.btnExit)
    val tvAbout: TextView = root.findViewById(R.id.tvAbout)

    companion object {
        // Inflated without a parent. The cast fails if the layout's root is not a LinearLayout,
        // and an id missing from the layout fails at construction.
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
