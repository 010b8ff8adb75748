/*
 * Initializes the network module once, when the application process starts.
 */
package com.elvorix.screen

import android.app.Application
import com.elvorix.screen.data.remote.NetworkModule

class App: Application() {
    override fun onCreate() {
        super.onCreate()

        NetworkModule.init(this)
    }
}
