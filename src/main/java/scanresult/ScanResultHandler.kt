/*
 * Acts on a scanned text by asking the system to view it as a URI.
 */
package scanresult

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object ScanResultHandler {
    /** Opens [text] as a link; when nothing can open it, shows it. */
    fun handle(activity: Activity, text: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(text)))
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught here; in that case the raw text is shown in
            // a long toast instead.
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }
    }
}
