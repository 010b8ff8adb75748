/*
 * Captures a region of the screen in the background, scans the resulting bitmap for a QR code and
 * routes the outcome on the main thread. The capture goes through
 * ScreenCaptureManager.captureOnce, which returns null unless a session was started beforehand. A
 * null bitmap ends the run with only a log entry. Text starting with https, mailto or tel is
 * passed to QrActionHandler. Other text, or a marker string when nothing is found, opens
 * ResultActivity in a new task.
 */
package com.elvorix.screen.capture

import android.content.Context
import android.content.Intent
import android.util.Log
import com.elvorix.screen.scanner.QrActionHandler
import com.elvorix.screen.scanner.QrScanner
import com.elvorix.screen.ui.result.ResultActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CaptureOrchestrator {

    private const val TAG = "QR_CAPTURE"

    fun captureAndScan(
        context: Context,
        left: Int,
        top: Int,
        width: Int,
        height: Int
    ) {
        Log.d("QR_TEST", "captureAndScan() called")

        Log.d(TAG, "Capture Started")

        // The function returns immediately, and capture and scanning run in a new coroutine on the
        // IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "Request Screen Capture")

                // Null here covers three cases: no active session, no frame after two short waits,
                // or a failed copy.
                val bitmap = ScreenCaptureManager.captureOnce(context,left,top,width,height)

                if (bitmap == null) {
                    Log.e(TAG, "Capture returned NULL")
                    return@launch
                }

                Log.d(TAG, "Bitmap = ${bitmap.width} x ${bitmap.height}")

                val qr = QrScanner.scan(bitmap)

                Log.d(TAG, "QR Result = $qr")

                // Null and blank scan results are both treated as no code, and ResultActivity
                // receives the marker string in place of text.
                if (qr.isNullOrBlank()){
                    Log.e(TAG,"No QR Found")

                    withContext(Dispatchers.Main){
                        val intent = Intent(context ,
                            ResultActivity::class.java)

                        intent.putExtra(
                            ResultActivity.EXTRA_QR_RESULT ,
                            "__NO_QR__"
                        )

                        // NEW_TASK is required because the context passed in need not be an
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                        context.startActivity(intent)
                    }

                    return@launch
                }

                withContext(Dispatchers.Main){

                    Log.d(TAG,"Opening Result")

                    if (
                        qr.startsWith("https://" , true) ||
                        qr.startsWith("mailto:" , true) ||
                        qr.startsWith("tel:" , true)
                    ){
                        QrActionHandler.handle(context ,qr)
                    }else{
                        val intent = Intent(context ,
                            ResultActivity::class.java)

                        intent.putExtra(
                            ResultActivity.EXTRA_QR_RESULT,
                            qr
                        )

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                        context.startActivity(intent)
                    }
                }

            } catch (e: Exception) {
                // Exceptions from capture, scanning or starting an activity are only logged, and
                // nothing is shown to the user.
                Log.e(TAG, "Capture Exception", e)
            }
        }
    }

}
