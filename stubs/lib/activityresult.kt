// Stand-ins for the activity-result library's result and callback.
package activityresult

import android.content.Intent

class LaunchResult(val resultCode: Int, val data: Intent?)

interface ResultCallback {
    fun onScanResult(o: Any?)
}
