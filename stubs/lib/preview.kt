// Stand-in for the camera view's texture preview, which waits for its next frame.
package preview

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import java.util.concurrent.atomic.AtomicReference

class TextureViewPreview {
    val nextFrameCompleter = AtomicReference<Completer<Any?>?>()
}
