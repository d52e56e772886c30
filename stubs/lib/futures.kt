// Stand-ins for the camera library's future helpers and its posted recreation actions.
package futures

import android.app.Application
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import recreation.LifecycleCheck

object FutureUtils {
    /** Completes [completer] like [source]; cancelling the completer's future cancels [source] only when [propagateCancel]. */
    fun propagate(propagateCancel: Boolean, source: ListenableFuture<*>, completer: Completer<Any?>, executor: Executor) {
        // A failed source reaches the completer as the ExecutionException thrown by get(), while
        // the library's callbacks hand on its cause.
        source.addListener({ runCatching { source.get() }.fold({ completer.set(it) }, { completer.setException(it) }) }, executor)
        if (propagateCancel) completer.addCancellationListener({ source.cancel(false) }, executor)
    }
}

interface AsyncTransform {
    fun apply(o: Any?): ListenableFuture<*>
}

/** 14: records the recreating token on the LifecycleCheck; 15: unregisters the LifecycleCheck. */
class PostedAction(private val target: Any, private val kind: Int, private val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            14 -> (target as LifecycleCheck).recreatingToken = arg
            15 -> (target as Application).unregisterActivityLifecycleCallbacks(arg as LifecycleCheck)
        }
    }
}
