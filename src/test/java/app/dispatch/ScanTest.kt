/*
 * Runs the QR scanner through MainActivity on a picture named by the camera.scene property.
 * showQrCode draws a QR code into a temporary PNG and sets that property, and clearScene removes
 * it after each test, so later tests see no scene. The tests check four things: a scanned link
 * opens as a view intent, repeated scans leave no live analysis threads, the close button cancels
 * with no result, and text that no activity can open is shown in a toast.
 */
package app.dispatch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import api.provider.routes.ServerTestBase
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import host.AppHost
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanTest : ServerTestBase() {
    @After
    fun clearScene() {
        System.clearProperty("camera.scene")
    }

    private fun showQrCode(text: String) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val picture = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        // A set matrix cell is drawn black (0) and every other pixel white, one pixel per cell of
        // the 240 by 240 grid.
        for (x in 0 until 240) for (y in 0 until 240) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val scene = File.createTempFile("scene", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", scene)
        System.setProperty("camera.scene", scene.path)
    }

    @Test
    fun scannedLinkIsOpened() {
        showQrCode("https://example.org/task/42")
        launch()
        val opened = AppHost.scan(activity)!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.org/task/42"), opened.data)
    }

    @Test
    fun closedScannersLeaveNoAnalysisThread() {
        showQrCode("https://example.org/task/42")
        launch()
        val before = Thread.getAllStackTraces().keys
        repeat(2) { AppHost.scan(activity) }
        // Threads that were alive before the scans are excluded. pool- is the name prefix of
        // threads from Java's default executor thread factory, so the wait ends once no such new
        // thread is still alive.
        AppHost.waitUntil { (Thread.getAllStackTraces().keys - before).none { it.isAlive && it.name.startsWith("pool-") } }
    }

    @Test
    fun closeButtonEndsTheScanWithNoResult() {
        launch()
        val opened = AppHost.scan(activity) { scanner ->
            (scanner.binding.second as ImageView).performClick()
            assertEquals(true, scanner.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        }
        assertNull(opened)
    }

    @Test
    fun textThatNothingOpensIsShown() {
        launch()
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // Plain words that nothing can open must therefore end up as the toast.
        shadowOf(activity.application).checkActivities(true)
        CallbackDispatcher(activity, 0).onScanResult(
            activityresult.LaunchResult(Activity.RESULT_OK, Intent().putExtra("BarcodeScanningActivity.scan_result", "plain words"))
        )
        assertEquals("plain words", ShadowToast.getTextOfLatestToast())
    }
}
