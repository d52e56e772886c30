// Stand-ins for the core library's activity recreation helpers, over Activity's own fields.
package recreation

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

/** Watches [activity] while it is recreated through its activity thread. */
class LifecycleCheck(private val activity: Activity) : Application.ActivityLifecycleCallbacks {
    var recreatingToken: Any? = null
    var destroyed = false

    override fun onActivityDestroyed(a: Activity) {
        if (a === activity) destroyed = true
    }

    override fun onActivityCreated(a: Activity, state: Bundle?) {}

    /**
     * Starts and pauses are ignored here; the library's check marks its activity started and, on a
     * pause after destruction, queues its stop.
     */
    override fun onActivityStarted(a: Activity) {}

    override fun onActivityResumed(a: Activity) {}

    override fun onActivityPaused(a: Activity) {}

    override fun onActivityStopped(a: Activity) {}

    override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
}

object RecreateHelper {
    private val activityThread: Class<*>? = runCatching { Class.forName("android.app.ActivityThread") }.getOrNull()

    /**
     * A missing field makes this object fail to initialise here, whereas the library's recreator
     * catches that and carries on with null.
     */
    val mainThreadField: Field = Activity::class.java.getDeclaredField("mMainThread").apply { isAccessible = true }
    val tokenField: Field = Activity::class.java.getDeclaredField("mToken").apply { isAccessible = true }
    val mainHandler = Handler(Looper.getMainLooper())

    private fun method(name: String, vararg types: Class<*>): Method? =
        runCatching { activityThread!!.getDeclaredMethod(name, *types).apply { isAccessible = true } }.getOrNull()

    val performStop3Method = method("performStopActivity", IBinder::class.java, Boolean::class.java, String::class.java)
    val performStop2Method = method("performStopActivity", IBinder::class.java, Boolean::class.java)
    val requestRelaunchMethod = method(
        "requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java, Int::class.java,
        Boolean::class.java, android.content.res.Configuration::class.java, android.content.res.Configuration::class.java,
        Boolean::class.java, Boolean::class.java
    )
}
