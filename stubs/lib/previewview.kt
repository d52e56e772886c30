// Stand-in for the camera view's PreviewView: its surface provider takes the preview use case.
package androidx.camera.view

import android.content.Context
import android.view.View
import app.dispatch.PreviewUseCase

fun interface SurfaceProvider {
    fun onSurfaceRequested(preview: PreviewUseCase)
}

class PreviewView(context: Context) : View(context) {
    var preview: PreviewUseCase? = null
    val surfaceProvider = SurfaceProvider { preview = it }
}
