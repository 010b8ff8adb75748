/*
 * Stand-in for the phone's screen, which Robolectric doesn't have. Registered as Robolectric
 * shadows (src/test/resources/robolectric.properties): MediaProjectionManager.getMediaProjection
 * gives a projection for a granted result; that projection's createVirtualDisplay makes a virtual
 * display on the Surface it is handed, and each image given to PhoneScreen.show is posted there as
 * one frame of the ImageReader, with the pixels of that image. Everything that reads the frame
 * (ScreenCaptureManager, the crop, QrScanner and what follows) is the app's own code.
 */
package com.elvorix.screen.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader

object PhoneScreen {
    @Volatile private var image: Bitmap? = null
    @Volatile private var surface: Surface? = null

    /** Shows the image on the screen: a mirroring virtual display gets it as a new frame. */
    fun show(bitmap: Bitmap) {
        image = bitmap
        postFrame()
    }

    internal fun mirrorTo(target: Surface?) {
        surface = target
        postFrame()
    }

    private fun postFrame() {
        val target = surface ?: return
        if (image != null) target.unlockCanvasAndPost(target.lockCanvas(null))
    }

    /** The screen's pixels as a frame buffer of rowStride bytes a row (4 bytes a pixel). */
    internal fun frame(rowStride: Int, height: Int): ByteBuffer {
        val screen = checkNotNull(image) { "nothing is shown on the screen" }
        val padded = Bitmap.createBitmap(rowStride / 4, height, Bitmap.Config.ARGB_8888)
        val width = minOf(screen.width, padded.width)
        val rows = minOf(screen.height, height)
        val pixels = IntArray(width * rows)
        screen.getPixels(pixels, 0, width, 0, 0, width, rows)
        padded.setPixels(pixels, 0, width, 0, 0, width, rows)
        return ByteBuffer.allocateDirect(rowStride * height).order(ByteOrder.nativeOrder())
            .also { padded.copyPixelsToBuffer(it); it.rewind() }
    }
}

@Implements(MediaProjectionManager::class)
class ShadowPhoneMediaProjectionManager {
    @Implementation
    protected fun getMediaProjection(resultCode: Int, resultData: Intent?): MediaProjection? =
        if (resultCode == Activity.RESULT_OK && resultData != null) Shadow.newInstanceOf(MediaProjection::class.java) else null
}

@Implements(MediaProjection::class)
class ShadowPhoneMediaProjection {
    @Implementation
    protected fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int,
        surface: Surface?, callback: VirtualDisplay.Callback?, handler: Handler?
    ): VirtualDisplay? {
        val displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)
        return displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags)
            .also { PhoneScreen.mirrorTo(surface) }
    }

    @Implementation
    protected fun stop() {
        PhoneScreen.mirrorTo(null)
    }
}

/** Gives each ImageReader frame one RGBA plane holding the screen, rows padded as on a device. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowPhoneSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @field:RealObject
    private lateinit var surfaceImage: Image

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Any {
        val rowStride = (surfaceImage.width * 4 + 63) / 64 * 64
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val constructor = planeClass.declaredConstructors
            .first { it.parameterTypes.lastOrNull() == ByteBuffer::class.java }.apply { isAccessible = true }
        val plane = constructor.newInstance(surfaceImage, rowStride, 4, PhoneScreen.frame(rowStride, surfaceImage.height))
        return java.lang.reflect.Array.newInstance(planeClass, 1).also { java.lang.reflect.Array.set(it, 0, plane) }
    }
}
