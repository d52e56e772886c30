/*
 * Builds the scanner screen in code: a full-size camera preview, the scan overlay on top and a
 * small close button. The three views are kept in an ObjectHolder in the order preview, close,
 * overlay, and later code casts them back by slot. Camera setup waits for the provider future and
 * continues on the main executor.
 */
package net.lifeupapp.lifeup.http.qrcode

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.view.PreviewView
import app.dispatch.ObjectHolder
import app.dispatch.TaskRunner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import provider.CameraProvider

/** The QR scanner: camera preview, overlay and close button; returns the decoded text as its result. */
class BarcodeScanningActivity : Activity() {
    val tag = "BarcodeScanning"
    lateinit var binding: ObjectHolder
    lateinit var cameraProviderFuture: ListenableFuture<*>
    /** The analyzer's thread, one for each screen; shut down when the screen is destroyed. */
    val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val close = ImageView(this)
        close.setImageDrawable(ColorDrawable(Color.DKGRAY))
        close.contentDescription = "Close"
        // Every cast of binding relies on the slot order set here.
        binding = ObjectHolder(PreviewView(this), close, ScanOverlay(this))
        val root = FrameLayout(this)
        root.addView(binding.first as PreviewView, MATCH_PARENT, MATCH_PARENT)
        root.addView(binding.third as ScanOverlay, MATCH_PARENT, MATCH_PARENT)
        root.addView(close, 120, 120)
        setContentView(root)
        // TaskRunner handles completion on the main thread, after the views already exist.
        cameraProviderFuture = CameraProvider.getInstance(this)
        cameraProviderFuture.addListener(TaskRunner(this, 7), mainExecutor)
    }

    override fun onDestroy() {
        // shutdown lets queued analysis work finish but accepts no new tasks.
        analysisExecutor.shutdown()
        super.onDestroy()
    }
}
