/*
 * Binds the verification screen: the code field, the verify, resend and postpone buttons, and a
 * progress bar.
 */
package com.elvorix.screen.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.elvorix.screen.R

/** Written by hand in place of the view-binding generator: binds res/layout/activity_verify_code.xml. */
class ActivityVerifyCodeBinding private constructor(val root: LinearLayout) {
    val etCode: EditText = root.findViewById(R.id.etCode)
    val btnVerify: Button = root.findViewById(R.id.btnVerify)
    val btnResend: Button = root.findViewById(R.id.btnResend)
    val btnPostpone: Button = root.findViewById(R.id.btnPostpone)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)

    companion object {
        // Inflated without a parent. The cast requires a LinearLayout root, and a missing id fails
        // when the binding is built.
        fun inflate(inflater: LayoutInflater): ActivityVerifyCodeBinding =
            ActivityVerifyCodeBinding(inflater.inflate(R.layout.activity_verify_code, null, false) as LinearLayout)
    }
}
