/*
 * Delivers the decoded text back to whoever started the scanner, switching to the UI thread first.
 */
package scanning

import android.app.Activity
import android.content.Intent
import provider.CameraProvider

/** Returns the decoded text to the caller of the scanner, on the main thread. */
class ScanResultCallback(private val cameraProvider: CameraProvider, private val activity: Activity) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.runOnUiThread {
            // Camera use cases are released before finishing. The extra key must match the one the
            // caller reads.
            cameraProvider.unbindAll()
            activity.setResult(Activity.RESULT_OK, Intent().putExtra("BarcodeScanningActivity.scan_result", text))
            activity.finish()
        }
    }
}
