// Stand-ins for the camera library's surface processing: edges, outputs, pending surfaces and tasks.
package processing

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.concurrent.futures.ResolvableFuture

class OutputConfig(val rotationDegrees: Int, val mirroring: Boolean)

class SurfaceEdge {
    var released = false
    var rotationDegrees = 0

    fun release() = check(!released) { "edge released twice" }

    fun updateTransformation(rotationDegrees: Int, targetRotation: Int) {
        // targetRotation is ignored here; the library's edge keeps it along with the rotation.
        this.rotationDegrees = rotationDegrees
    }
}

class EdgeMap : HashMap<OutputConfig, SurfaceEdge>()

class SurfaceOutput {
    var closeCompleter: Completer<Any?>? = null
    var closed = false

    fun close() {
        closed = true
        closeCompleter?.set(null)
    }
}

/** A surface request: [finish] provides it, or cancels it when [cancelled] is set. */
class PendingSurface {
    var cancelled = false
    val result = ResolvableFuture.create<Any?>()

    fun finish() {
        if (cancelled) result.cancel(false) else result.set(null)
    }
}

class SettableTask {
    var completer: Completer<Any?>? = null

    fun complete() {
        completer?.set(null)
    }
}

class CleanupTask(private val body: Runnable) {
    fun perform() = body.run()
}
