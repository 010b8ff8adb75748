package com.elvorix.screen.data.local

import android.app.Activity
import android.content.Intent

/**
 * The screen-capture grant for the life of the process: the result code and the Intent that the
 * capture prompt returned, which OverlayService hands to MediaProjectionManager.
 */
object ScreenCapturePermissionHolder {

    var resultCode: Int = Activity.RESULT_CANCELED
        private set

    var data: Intent? = null
        private set

    fun save(resultCode: Int, data: Intent) {
        this.resultCode = resultCode
        this.data = data
    }

    fun isGranted(): Boolean = resultCode == Activity.RESULT_OK && data != null

    fun clear() {
        resultCode = Activity.RESULT_CANCELED
        data = null
    }
}
