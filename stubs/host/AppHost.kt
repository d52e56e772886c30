// The start command's host: a Robolectric run that registers the target-app provider stand-in with
// the rows of the SQL file -Dhost.data (default stubs/host/sample.sql), launches MainActivity and
// keeps the main looper going for -Dhost.seconds. With -Dcamera.scene=<picture> it first scans that
// picture through the app's QR scanner. Run: mvn -q test -Dtest=AppHost -Dhost.seconds=300
package host

import android.content.Intent
import android.os.Looper
import api.provider.routes.ServerManager
import api.provider.routes.ServerState
import java.io.File
import net.lifeupapp.lifeup.http.MainActivity
import net.lifeupapp.lifeup.http.qrcode.BarcodeScanningActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun serve() {
        val activity = start()
        if (System.getProperty("camera.scene") != null) println("Scanned: ${scan(activity)?.data}")
        println("Serving on http://127.0.0.1:${ServerManager.currentPort.value} (Ctrl+C ends)")
        val end = System.currentTimeMillis() + (System.getProperty("host.seconds") ?: "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    companion object {
        /** Registers the provider stand-in with the host data, launches MainActivity and waits for the server. */
        fun start(): MainActivity {
            val provider = Robolectric.setupContentProvider(TargetAppProvider::class.java, TargetAppProvider.AUTHORITY)
            File(System.getProperty("host.data") ?: "stubs/host/sample.sql").readLines()
                .filterNot { it.startsWith("--") }.joinToString("\n").split(";")
                .filter { it.isNotBlank() }.forEach { provider.db.execSQL(it) }
            return launch()
        }

        /** Launches MainActivity and waits until its server runs. */
        fun launch(): MainActivity {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitUntil { ServerManager.state.value == ServerState.RUNNING }
            return activity
        }

        /**
         * Presses MainActivity's scan button, runs the scanner until [whileOpen] returns, destroys it, hands its
         * result back to MainActivity and returns the activity that MainActivity started with it.
         */
        fun scan(activity: MainActivity, whileOpen: (BarcodeScanningActivity) -> Unit = { waitUntil { it.isFinishing } }): Intent? {
            activity.scanButton.performClick()
            val request = shadowOf(activity).nextStartedActivity
            val controller = Robolectric.buildActivity(BarcodeScanningActivity::class.java, request).setup()
            val scanner = controller.get()
            whileOpen(scanner)
            controller.pause().stop().destroy()
            shadowOf(activity).receiveResult(request, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            return shadowOf(activity).nextStartedActivity
        }

        /** Polls [condition] for up to 15 seconds, idling the main looper in between. */
        fun waitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
    }
}
