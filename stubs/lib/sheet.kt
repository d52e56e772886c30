// Stand-in for the side sheet's settle tracker, which posts itself until the sheet settles.
package sheet

import android.os.Handler
import android.os.Looper
import app.dispatch.TaskRunner

class SettleTracker(val behavior: Any) {
    var posted = false
    var targetState = 0

    fun continueSettlingTo(state: Int) {
        targetState = state
        if (!posted) {
            posted = true
            // Posts through a main-thread Handler; the library posts on the sheet's view for its
            // next animation frame.
            Handler(Looper.getMainLooper()).post(TaskRunner(this, 6))
        }
    }
}
