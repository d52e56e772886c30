// Stand-in for the camera library's process camera provider: binds use cases to the camera runtime.
package provider

import android.app.Activity
import android.content.Context
import androidx.concurrent.futures.ResolvableFuture
import app.dispatch.CallbackDispatcher
import app.dispatch.CameraRuntime
import app.dispatch.CameraSelection
import app.dispatch.ImageAnalysisUseCase
import common.ExecutorUtils

class CameraProvider {
    var cameraRuntime: CameraRuntime? = null
    private val bound = mutableListOf<Any>()
    private var owner: Activity? = null

    /**
     * Frames go to each analysis bound to [owner]; those of an earlier owner are unbound. A selection
     * that no camera matches is an IllegalArgumentException.
     */
    fun bindToLifecycle(owner: Activity, selection: CameraSelection, vararg useCases: Any) {
        // This and unbindAll run on any thread here; the library's provider requires the main
        // thread and throws IllegalStateException when called elsewhere.
        val runtime = cameraRuntime!!
        require(selection.filters.all { it.facing == CameraRuntime.BACK_LENS }) { "no camera for the selection" }
        if (owner !== this.owner) bound.clear()
        this.owner = owner
        bound.addAll(useCases)
        runtime.start(owner, bound.filterIsInstance<ImageAnalysisUseCase>())
    }

    fun unbindAll() {
        bound.clear()
        cameraRuntime?.stop()
    }

    companion object {
        val instance = CameraProvider()

        fun getInstance(context: Context): ResolvableFuture<Any?> {
            val runtime = CameraRuntime(context)
            val result = ResolvableFuture.create<Any?>()
            CallbackDispatcher(runtime, 0).apply(null).addListener(
                { result.set(CallbackDispatcher(context, 0).applyConfig(runtime)) }, ExecutorUtils.directExecutor()
            )
            return result
        }
    }
}
