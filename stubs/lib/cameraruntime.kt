// Stand-ins for the camera library's runtime, use cases and images, and for the device: one back
// lens that sees the picture file named by the system property camera.scene.
package app.dispatch

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.view.SurfaceProvider
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.concurrent.futures.ResolvableFuture
import camera.AnalysisConfig
import camera.LensFilter
import camera.MutableOptions
import camera.PreviewConfig
import camera2.CameraControl
import camera.ImageReader
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** A grey-scale camera image. */
class Frame(val width: Int, val height: Int, val luminance: ByteArray) : AutoCloseable {
    var closed = false

    override fun close() {
        closed = true
    }
}

typealias CameraImage = Frame

interface FrameListener {
    fun onStateChanged(frame: Frame)
}

class CameraRuntime(val context: Context) {
    val initFuture = ResolvableFuture.create<Any?>().apply { set(this@CameraRuntime) }
    private var device: ScheduledExecutorService? = null

    /** While [owner] lives, delivers the scene to each analysis about every 100 ms; no scene, no frames. */
    fun start(owner: Activity, analyses: List<ImageAnalysisUseCase>) {
        stop()
        val image = System.getProperty("camera.scene")?.let { ImageIO.read(File(it)) } ?: return
        val luminance = ByteArray(image.width * image.height) { index ->
            val rgb = image.getRGB(index % image.width, index / image.width)
            (((rgb shr 16 and 255) * 299 + (rgb shr 8 and 255) * 587 + (rgb and 255) * 114) / 1000).toByte()
        }
        device = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera").apply { isDaemon = true } }.apply {
            scheduleWithFixedDelay({
                if (owner.isDestroyed) stop()
                else analyses.forEach { it.analyzerAdapter.onImageArrived(Frame(image.width, image.height, luminance)) }
            }, 0, 100, TimeUnit.MILLISECONDS)
        }
    }

    fun stop() {
        device?.shutdown()
        device = null
    }

    companion object {
        const val BACK_LENS = 1
    }
}

class ConfigBuilder(val kind: Int) {
    val options = MutableOptions()
}

class CameraSelection {
    var filters: Set<LensFilter> = emptySet()
}

class PreviewUseCase(val config: PreviewConfig) {
    var surfaceExecutor: Executor = defaultSurfaceExecutor
    private var surfaceProvider: SurfaceProvider? = null

    /**
     * Accepted on any thread here, while the library's Preview checks that the call comes from the
     * main thread.
     */
    fun setSurfaceProvider(provider: SurfaceProvider) {
        surfaceProvider = provider
        surfaceExecutor.execute(TaskRunner(this, 1))
    }

    /** Hands the surface provider a new request for this preview. */
    fun refresh() {
        surfaceProvider?.onSurfaceRequested(this)
    }

    companion object {
        val defaultSurfaceExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }
    }
}

class ImageAnalysisUseCase(val config: AnalysisConfig) {
    val analysisLock = Any()
    val analyzerAdapter = LatestImageAnalyzer()
    var subscribedAnalyzer: FrameListener? = null
    var active = false

    fun notifyActive() {
        active = true
    }
}

/** Keeps only the latest image and posts one analysis run at a time to the analyzer's executor. */
class LatestImageAnalyzer {
    val lock = Any()
    var postedImage: Frame? = null
    var cachedImage: Frame? = null
    private var executor: Executor? = null
    private var listener: FrameListener? = null

    fun setAnalyzer(executor: Executor, listener: FrameListener) = synchronized(lock) {
        this.executor = executor
        this.listener = listener
    }

    fun onImageArrived(frame: Frame) = synchronized(lock) {
        cachedImage?.close()
        cachedImage = frame
        if (postedImage == null) {
            postedImage = frame
            executor?.execute(TaskRunner(this, 0))
        }
    }

    /**
     * The frame is closed as soon as the listener returns; in the library the analyzer itself must
     * close each image it is given.
     */
    fun analyzeImage(frame: Frame) = frame.use { listener?.onStateChanged(it) }
}

class TransformationInfo(val rotationDegrees: Int)

interface TransformationInfoListener {
    fun applyRotation(info: TransformationInfo)
}

/** 18: updates the control's session config, then sets the completer. */
class DeferredTask(private val target: Any, private val kind: Int, private val completer: Completer<Any?>) : Runnable {
    override fun run() {
        when (kind) {
            18 -> {
                (target as CameraControl).updateSessionConfig()
                completer.set(null)
            }
        }
    }
}

/** Collects the images of a reader; [pendingImages] counts those announced and not yet drained. */
class ImageCollector {
    val lock = Any()
    var pendingImages = 0
    val images = mutableListOf<CameraImage>()

    fun processImages(reader: ImageReader) {
        val image = reader.acquireLatestImage()
        synchronized(lock) {
            if (image != null) images += image
            pendingImages = 0
        }
    }
}

object CameraLog {
    fun warn(tag: String, message: String) = Log.w(tag, message)

    fun error(tag: String, message: String) = Log.e(tag, message)
}

class CaptureException(message: String, cause: Throwable?) : Exception(message, cause)
