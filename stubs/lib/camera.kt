// Stand-ins for the camera library's use-case configs, options, lens filter, image reader and tasks.
package camera

import android.util.Size
import app.dispatch.CameraImage

class OptionKey<T>(val name: String)

class MutableOptions {
    val values = HashMap<OptionKey<*>, Any?>()

    fun <T> insertOption(key: OptionKey<T>, value: T) {
        values[key] = value
    }
}

class ImmutableOptions(private val values: Map<OptionKey<*>, Any?>) {
    operator fun get(key: OptionKey<*>) = values[key]

    companion object {
        fun from(options: MutableOptions) = ImmutableOptions(HashMap(options.values))
    }
}

object OutputConfigOptions {
    val targetResolution = OptionKey<Size>("targetResolution")
}

open class UseCaseConfig(val options: ImmutableOptions)

class PreviewConfig(options: ImmutableOptions) : UseCaseConfig(options)

class AnalysisConfig(options: ImmutableOptions) : UseCaseConfig(options) {
    companion object {
        val backpressureStrategy = OptionKey<Int>("backpressureStrategy")
    }
}

object ConfigValidator {
    /** Rejects a backpressure strategy other than 0 (keep only latest) or 1 (block producer). */
    fun validate(config: UseCaseConfig) {
        val strategy = config.options[AnalysisConfig.backpressureStrategy]
        require(strategy == null || strategy == 0 || strategy == 1) { "unknown backpressure strategy $strategy" }
    }
}

class LensFilter(val facing: Int)

class Operation(private val body: Runnable) {
    fun perform() = body.run()
}

class RequestTask(private val body: Runnable) {
    fun perform() = body.run()
}

class RequestResult

interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageReader)
}

/** Holds queued images; acquiring the latest closes the older ones. */
class ImageReader(vararg queued: CameraImage) {
    private val images = ArrayDeque(queued.toList())
    /**
     * Here closed is a plain field that only outside code sets; the platform ImageReader is shut
     * with close(), after which its reader and its images can no longer be used.
     */
    var closed = false

    fun acquireLatestImage(): CameraImage? {
        check(!closed) { "reader is closed" }
        val latest = images.removeLastOrNull()
        images.onEach { it.close() }.clear()
        return latest
    }
}
