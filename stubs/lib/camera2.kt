// Stand-ins for the camera2 layer's device state machine, callbacks, sessions and controls.
package camera2

import app.dispatch.CameraImage
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import java.util.concurrent.Executor

/** The camera device: each open call records how it was opened and moves it to [OPENED]. */
class Camera(var state: Int) {
    var openedBy: String? = null

    fun tryOpenCameraDevice(fromScheduledReopen: Boolean) = open("tryOpen($fromScheduledReopen)")

    fun tryForceOpenCameraDevice(fromScheduledReopen: Boolean) = open("tryForceOpen($fromScheduledReopen)")

    fun openCameraDevice() = open("open")

    private fun open(how: String) {
        openedBy = how
        state = OPENED
    }

    companion object {
        const val OPENED = 9
    }
}

class AvailabilityCallback(val camera: Camera)

class OpenCallback(val camera: Camera)

class StateCallback(val camera: Camera, private val forceOpen: Boolean) {
    fun shouldForceOpen() = forceOpen
}

class ScheduledReopen(val stateCallback: StateCallback) {
    var cancelled = false
}

class CaptureSession {
    var closed = false
    var ready = false

    fun notifyClosed(session: CaptureSession) {
        session.closed = true
    }

    fun notifyReady(session: CaptureSession) {
        session.ready = true
    }
}

class CameraControl(val executor: Executor) {
    var sessionConfigUpdates = 0

    /**
     * Only counts calls; the library's camera control builds a new session config at this point
     * and reports it to the camera.
     */
    fun updateSessionConfig() {
        sessionConfigUpdates++
    }
}

class RepeatingRequestWaiter {
    var completer: Completer<Any?>? = null
}

class StateSink {
    var value: Any? = null

    fun accept(o: Any?) {
        value = o
    }
}

/** Keeps the newest [capacity] images, closing the ones it drops. */
class RingBuffer(private val capacity: Int) {
    val images = ArrayDeque<CameraImage>()

    fun enqueue(image: CameraImage) {
        images.addLast(image)
        if (images.size > capacity) images.removeFirst().close()
    }
}

class ZslControl(capacity: Int) {
    val ringBuffer = RingBuffer(capacity)
}
