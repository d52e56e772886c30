/*
 * Close action for the scanner; finishing without setResult leaves the result as RESULT_CANCELED.
 */
package scanning

import android.app.Activity
import android.view.View

/** The scanner's close button: ends the scan with no result. */
class ScanClickListener(private val activity: Activity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
