/*
 * Decodes one QR code from a bitmap with ZXing. The ARGB pixels are copied out and turned into
 * luminance, HybridBinarizer makes them black and white, and QRCodeReader reads the result with
 * TRY_HARDER set, which searches more thoroughly at some cost in speed.
 */
package com.elvorix.screen.scanner

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

object QrScanner {

    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)

    /**
     * Returns the text of the QR code in the bitmap, or null when none can be read.
     */
    fun scan(bitmap: Bitmap): String? {
        // One int per pixel; a 1080x1920 bitmap needs 2,073,600 entries.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (e: ReaderException) {
            // ReaderException covers no code found as well as checksum and format failures, so
            // each of them gives null.
            null
        }
    }
}
