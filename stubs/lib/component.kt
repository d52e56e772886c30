// Stand-ins for the activity library's drawn reporter and pending runnable.
package component

class DrawnReporter(var ready: Boolean) {
    var reported = false

    companion object {
        fun reportIfReady(reporter: DrawnReporter) {
            if (reporter.ready) reporter.reported = true
        }
    }
}

class PendingRunnable(var runnable: Runnable?)
