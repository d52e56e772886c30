/*
 * Wraps each camera frame's luminance plane as a ZXing source, binarizes it and tries a QR decode.
 */
package app.dispatch

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Decodes a QR code from each frame's luminance; the first hit is handed to [callback], once. */
class ImageHandler(private val callback: (String) -> Unit) : FrameListener {
    private val reader = QRCodeReader()
    @Volatile private var found = false

    override fun onStateChanged(frame: Frame) {
        if (found) return
        // The crop covers the whole frame, and the final false means no horizontal mirroring.
        val source = PlanarYUVLuminanceSource(frame.luminance, frame.width, frame.height, 0, 0, frame.width, frame.height, false)
        val text = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // A frame with no readable code is skipped; the finally block still runs.
            return
        } finally {
            // The reader is reset after every attempt, hit or miss, so nothing carries over into
            // the next frame.
            reader.reset()
        }
        // Set before the callback so that later frames return at once.
        found = true
        callback(text)
    }
}
