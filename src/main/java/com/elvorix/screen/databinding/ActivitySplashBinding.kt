package com.elvorix.screen.databinding

import android.view.LayoutInflater
import android.widget.TextView
import com.elvorix.screen.R

/** Written by hand in place of the view-binding generator: binds res/layout/activity_splash.xml. */
class ActivitySplashBinding private constructor(val root: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding =
            ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false) as TextView)
    }
}
