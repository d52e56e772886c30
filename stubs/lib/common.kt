// Stand-ins for the camera library's checks and executors.
package common

import android.os.Looper
import java.util.concurrent.Executor

object StateChecks {
    fun checkState(message: String?, condition: Boolean) = check(condition) { message ?: "illegal state" }
}

object ThreadChecks {
    fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "not on the main thread" }
}

object ExecutorUtils {
    fun directExecutor() = Executor { it.run() }
}
