/*
 * Holds one persistent screen-mirroring session and serves single cropped frames from it.
 * startSession stores the MediaProjection, creates an ImageReader sized to the display, and
 * mirrors the display into the reader's surface through a virtual display. captureOnce reads the
 * newest frame from that reader, copies it into a bitmap and crops the requested rectangle. It
 * returns null unless startSession has completed. The three session fields and the recorded
 * display size are shared state that releaseSession clears together.
 */
package com.elvorix.screen.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object ScreenCaptureManager {

    private const val TAG = "QR_CAPTURE"

    /**
     * A session counts as active only when all three of these are non-null.
     */
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    /**
     * Display size and density are recorded at session start and reset to 0 on release.
     * captureOnce uses them to interpret the frame buffer.
     */
    private var captureWidth = 0
    private var captureHeight = 0
    private var captureDensity = 0

    /**
     * Callbacks of the virtual display are delivered on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun startSession(context: Context, projection: MediaProjection) {
        Log.d("QR_TEST", "ScreenCaptureManager.startSession()")

        // When a session is already complete, the new projection is not used and is stopped.
        // Partial leftovers are cleared before rebuilding.
        if (
            mediaProjection != null &&
            virtualDisplay != null &&
            imageReader != null
        ) {
            Log.d(TAG, "Capture session already active")
            if (projection !== mediaProjection) projection.stop()
            return
        }

        // Clears any partial state before the new projection is stored, which includes stopping
        // any projection held before.
        releaseSession()

        mediaProjection = projection

        // The values are read only here, so the whole capture keeps the display size from the
        // moment the session started.
        val metrics: DisplayMetrics =
            context.resources.displayMetrics

        captureWidth = metrics.widthPixels
        captureHeight = metrics.heightPixels
        captureDensity = metrics.densityDpi

        Log.d(
            TAG,
            "Creating capture session: " +
                    "${captureWidth}x${captureHeight}, density=$captureDensity"
        )

        try {
            // Up to three images can be held at once, and acquireLatestImage discards older queued
            // frames in favour of the newest.
            imageReader = ImageReader.newInstance(
                captureWidth,
                captureHeight,
                PixelFormat.RGBA_8888,
                3
            )

            // AUTO_MIRROR makes the virtual display show the contents of the default display, and
            // those contents are drawn into the reader's surface.
            virtualDisplay = projection.createVirtualDisplay(
                "QR_CAPTURE",
                captureWidth,
                captureHeight,
                captureDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader!!.surface,
                null,
                mainHandler
            )

            Log.d(TAG, "Persistent VirtualDisplay created")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to create capture session", e)

            // A half-built session is torn down, which stops the projection, and the error is
            // rethrown to the caller.
            releaseSession()

            throw e
        }
    }

    /**
     * Returns the requested region of the latest mirrored frame in screen pixels, or null if there
     * is no session, no frame or a failed copy.
     */
    suspend fun captureOnce(
        context: Context,
        left: Int,
        top: Int,
        width: Int,
        height: Int
    ): Bitmap? {
        return withContext(Dispatchers.IO) {
            Log.d("QR_TEST", "captureOnce() called")

            if (
                mediaProjection == null ||
                virtualDisplay == null ||
                imageReader == null
            ) {
                Log.e(TAG, "Capture session is not active")
                return@withContext null
            }

            // Gives the mirror a moment to deliver a current frame before reading.
            delay(50)

            // Takes a local copy because releaseSession may clear the field after the check above.
            val reader = imageReader ?: return@withContext null

            // Retry once if no frame is ready yet
            val image: Image? =
                reader.acquireLatestImage()
                    ?: run {
                        delay(50)
                        reader.acquireLatestImage()
                    }

            if (image == null) {
                Log.e(TAG, "Image is null")
                return@withContext null
            }

            try {

                // An RGBA_8888 image has a single plane that holds all four channels of each
                // pixel.
                val plane = image.planes[0]

                val buffer: ByteBuffer =
                    plane.buffer

                val pixelStride = plane.pixelStride
                val rowStride = plane.rowStride

                // Rows can be wider than the image. For example, a rowStride of 4352 with
                // pixelStride 4 and width 1080 gives 32 bytes of padding, which adds 8 columns so
                // that each row is consumed whole.
                val rowPadding =
                    rowStride - pixelStride * captureWidth

                val paddedBitmap = Bitmap.createBitmap(
                    captureWidth + rowPadding / pixelStride,
                    captureHeight,
                    Bitmap.Config.ARGB_8888
                )

                // The raw bytes are copied in order, so the bitmap width must equal the padded row
                // length or the rows would skew.
                paddedBitmap.copyPixelsFromBuffer(buffer)

                Log.d(
                    TAG,
                    "Full bitmap = " +
                            "${paddedBitmap.width} x ${paddedBitmap.height}"
                )

                // Clamps are taken against the screen width, so the padding columns are never
                // cropped. Width and height are kept between 1 and the distance to the edge. For
                // example, left 1050 with width 100 on a 1080-wide screen gives a width of 30.
                val safeLeft =
                    left.coerceIn(
                        0,
                        captureWidth - 1
                    )

                val safeTop =
                    top.coerceIn(
                        0,
                        paddedBitmap.height - 1
                    )

                val safeWidth =
                    width
                        .coerceAtLeast(1)
                        .coerceAtMost(
                            captureWidth - safeLeft
                        )

                // The height is clamped the same way. For example, top 2300 with height 100 on a
                // 2340-high frame gives a height of 40.
                val safeHeight =
                    height
                        .coerceAtLeast(1)
                        .coerceAtMost(
                            paddedBitmap.height - safeTop
                        )

                val croppedBitmap = Bitmap.createBitmap(
                    paddedBitmap,
                    safeLeft,
                    safeTop,
                    safeWidth,
                    safeHeight
                )

                // The full-size frame is freed right after cropping, because only the crop is
                // returned.
                if (!paddedBitmap.isRecycled) {
                    paddedBitmap.recycle()
                }

                Log.d(
                    TAG,
                    "Cropped bitmap = " +
                            "${croppedBitmap.width} x " +
                            "${croppedBitmap.height}"
                )

                croppedBitmap

            } catch (e: Exception) {

                // Any failure while converting the frame yields null instead of propagating.
                Log.e(TAG, "Capture failed", e)

                null

            } finally {

                // The image is closed on every path so its slot in the reader is returned, and
                // errors from closing are ignored.
                try {
                    image.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Checks the same three fields that startSession and captureOnce test.
     */
    fun isSessionActive(): Boolean {

        return mediaProjection != null &&
                virtualDisplay != null &&
                imageReader != null
    }

    /**
     * Tears down in reverse order of creation: virtual display, then reader, then projection. Each
     * step sits in its own try, so one failure does not skip the rest. With nothing set, the call
     * only resets the size fields.
     */
    fun releaseSession() {
        Log.d("QR_TEST", "ScreenCaptureManager.releaseSession()")
        try {
            virtualDisplay?.release()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing VirtualDisplay", e)
        }

        virtualDisplay = null

        try {
            imageReader?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing ImageReader", e)
        }

        imageReader = null

        try {
            mediaProjection?.stop()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping MediaProjection", e)
        }

        mediaProjection = null

        captureWidth = 0
        captureHeight = 0
        captureDensity = 0

        Log.d("QR_TEST", "Capture session released")
    }
}
