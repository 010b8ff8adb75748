/*
 * Binds the sign-up screen: the e-mail field, the register button and the progress bar shown while
 * the request runs.
 */
package com.elvorix.screen.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.elvorix.screen.R

/** Written by hand in place of the view-binding generator: binds res/layout/activity_register.xml. */
class ActivityRegisterBinding private constructor(val root: LinearLayout) {
    val etEmail: EditText = root.findViewById(R.id.etEmail)
    val btnRegister: Button = root.findViewById(R.id.btnRegister)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)

    companion object {
        // Inflated without a parent. The cast requires a LinearLayout root, and each findViewById
        // above must find its id or building the binding fails.
        fun inflate(inflater: LayoutInflater): ActivityRegisterBinding =
            ActivityRegisterBinding(inflater.inflate(R.layout.activity_register, null, false) as LinearLayout)
    }
}
