/*
 * Adapts one object to many callback interfaces: each instance pairs an untyped target with an
 * integer kind, and every overridden method casts target to the one type that method needs before
 * forwarding to it or acting on it. Only attachCompleter and onImageAvailable branch on kind;
 * every other method ignores it. A dispatcher must therefore be invoked only through the interface
 * its target suits, or the cast throws ClassCastException. Both fields are set once in the
 * constructor and never reassigned.
 */
package app.dispatch

import activityresult.LaunchResult
import activityresult.ResultCallback
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.view.inputmethod.InputConnection
import androidx.concurrent.futures.CallbackToFutureAdapter
import camera.ImageAvailableListener
import camera.ImageReader
import camera2.CameraControl
import camera2.RepeatingRequestWaiter
import camera2.StateSink
import camera2.ZslControl
import characteristics.CharacteristicsCompat
import com.google.common.util.concurrent.ListenableFuture
import common.ExecutorUtils
import common.ThreadChecks
import contentinfo.ContentBuilder
import contentinfo.InputContent
import contentinfo.LegacyContentBuilder
import contentinfo.ViewContent
import contexts.ContextUtils
import functions.ValueFunction
import futures.AsyncTransform
import futures.FutureUtils
import inputcontent.InputContentImpl
import net.lifeupapp.lifeup.http.MainActivity
import preview.TextureViewPreview
import processing.OutputConfig
import processing.SettableTask
import processing.SurfaceEdge
import processing.SurfaceOutput
import provider.CameraProvider
import scanresult.ScanResultHandler
import tasks.CompletionListener
import tasks.Task

/**
 * Callback shared by several listener interfaces; [kind] selects the work done with [target].
 */
class CallbackDispatcher(@JvmField val target: Any?, @JvmField val kind: Int) :
    FrameListener, ImageAvailableListener, CallbackToFutureAdapter.Resolver<Any?>, ResultCallback, CompletionListener,
    TransformationInfoListener, ValueFunction, AsyncTransform, androidx.lifecycle.E_2 {

    /**
     * Stores or wires the completer so the target can finish the future later, and returns a
     * string that CallbackToFutureAdapter uses as the future's debug label. Kinds 3, 6, 7, 12 and
     * 13 have their own branches; any other kind is treated as a RepeatingRequestWaiter.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        when (kind) {
            3 -> {
                // Passes future, completer and a direct executor to FutureUtils.propagate, so any
                // work propagate schedules on that executor runs inline on whichever thread
                // triggers it.
                val executor = ExecutorUtils.directExecutor()
                val future = target as ListenableFuture<*>
                FutureUtils.propagate(false, future, completer, executor)
                return "nonCancellationPropagating[$future]"
            }
            6 -> {
                val task = target as SettableTask
                task.completer = completer
                return "SettableFuture hashCode: " + task.hashCode()
            }
            7 -> {
                (target as SurfaceOutput).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
            12 -> {
                (target as TextureViewPreview).nextFrameCompleter.set(completer)
                return "textureViewImpl_waitForNextFrame"
            }
            13 -> {
                val control = target as CameraControl
                // The completer goes to a DeferredTask of kind 18 that runs on the control's own
                // executor, so it is handled on that executor's thread rather than inside this
                // call.
                val task = DeferredTask(control, 18, completer)
                control.executor.execute(task)
                return "updateSessionConfigAsync"
            }
            else -> {
                // This branch accepts every unlisted kind, so a mismatched kind surfaces here as a
                // ClassCastException.
                val waiter = target as RepeatingRequestWaiter
                waiter.completer = completer
                return "WaitForRepeatingRequestStart[$waiter]"
            }
        }
    }

    override fun onScanResult(o: Any?) {
        val result = o as LaunchResult
        // Any result other than RESULT_OK, or a missing scan_result extra, is dropped without
        // logging.
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringExtra("BarcodeScanningActivity.scan_result")
                ?.let {
                    Log.i("MainActivity", "scan result: $it")
                    // The scanned string is logged and then passed, together with the MainActivity
                    // target, to ScanResultHandler.
                    ScanResultHandler.handle(target as MainActivity, it)
                }
        }
    }

    override fun a0(o: Any?) {
        (target as StateSink).accept(o)
    }

    /**
     * Ignores its argument and returns the runtime's initFuture, so every call yields the same
     * future.
     */
    override fun apply(o: Any?): ListenableFuture<*> {
        return (target as CameraRuntime).initFuture
    }

    override fun onImageAvailable(reader: ImageReader) {
        when (kind) {
            1 -> {
                val collector = target as ImageCollector
                // pendingImages is raised under collector.lock before processImages runs;
                // processImages itself is called outside the lock.
                synchronized(collector.lock) { collector.pendingImages++ }
                collector.processImages(reader)
            }
            2 -> {
                try {
                    // Any image acquired here is closed right after the warning is logged, so this
                    // branch never keeps an image.
                    val closeable: AutoCloseable? = reader.acquireLatestImage()
                    if (closeable != null) {
                        ThreadChecks.checkMainThread()
                        CameraLog.warn(
                            "CaptureNode",
                            "Discarding ImageProxy which was inadvertently acquired: $closeable",
                        )
                        closeable.close()
                    } else {
                        CaptureException("Failed to acquire latest image", null)
                        ThreadChecks.checkMainThread()
                    }
                } catch (e: IllegalStateException) {
                    CaptureException("Failed to acquire latest image", e)
                    ThreadChecks.checkMainThread()
                }
            }
            else -> {
                val zslControl = target as ZslControl
                try {
                    val image = reader.acquireLatestImage()
                    if (image != null) {
                        // A null image is skipped and non-null images go to the ring buffer. An
                        // IllegalStateException from acquiring is logged and swallowed, so the
                        // callback returns normally.
                        zslControl.ringBuffer.enqueue(image)
                    }
                } catch (e: IllegalStateException) {
                    CameraLog.error(
                        "ZslControlImpl",
                        "Failed to acquire latest image IllegalStateException = " + e.message,
                    )
                }
            }
        }
    }

    /**
     * For each output, the edge receives info's rotation relative to that output's own rotation.
     * The value is negated when the output mirrors, then normalised.
     */
    @Suppress("UNCHECKED_CAST")
    override fun applyRotation(info: TransformationInfo) {
        (target as Map<OutputConfig, SurfaceEdge>)
            .forEach { (output: OutputConfig, edge: SurfaceEdge) ->
                var rotation = info.rotationDegrees - output.rotationDegrees
                // Example: info 90 and output 270 give -180, which normalises to 180; info 0 and
                // output 90 with mirroring give -90, negated to 90. Two modulo steps are needed
                // because Kotlin's % keeps the sign of a negative dividend.
                if (output.mirroring) {
                    rotation = -rotation
                }
                // Normalised into [0, 360).
                val relativeRotation = (rotation % 360 + 360) % 360
                edge.updateTransformation(relativeRotation, -1)
            }
    }

    /**
     * The finished task is ignored; completion only closes the CameraImage target.
     */
    override fun onClose(task: Task) {
        (target as CameraImage).close()
    }

    /**
     * Forwards the frame unchanged to another FrameListener held as target.
     */
    override fun onStateChanged(frame: Frame) {
        (target as FrameListener).onStateChanged(frame)
    }

    /**
     * Returns whatever CharacteristicsCompat.get yields for the key.
     */
    fun getCharacteristic(key: CameraCharacteristics.Key<*>): Any? =
        (target as CharacteristicsCompat).get(key)

    /**
     * Wraps an IME commit as a ClipData holding the content URI, builds a content payload and
     * offers it to the target view. Returns true only when ViewContent.performReceiveContent
     * returns null, and false on any other result or when the permission request fails.
     */
    fun onCommitContent(inputContent: InputContent, flags: Int, bundle: Bundle?): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        var opts = bundle
        // The read permission is requested only on API 25 and above with
        // INPUT_CONTENT_GRANT_READ_URI_PERMISSION set. If the request fails, the method returns
        // false before any content reaches the view.
        if (sdkInt >= Build.VERSION_CODES.N_MR1 && (flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                (inputContent.impl as InputContentImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val inputContentInfo = (inputContent.impl as InputContentImpl).inputContentInfo() as Parcelable?
            opts = if (opts == null) Bundle() else Bundle(opts)
            // The content info goes into a copy of the caller's bundle rather than the bundle
            // itself; a null bundle is replaced by an empty one.
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo)
        }
        val contentImpl = inputContent.impl as InputContentImpl
        val clip = ClipData(
            contentImpl.description,
            ClipData.Item(contentImpl.contentUri()),
        )
        val payload: ContentBuilder
        // API 31 and above build through L_2, while older levels fill a LegacyContentBuilder
        // directly. Both get the same clip, source, link URI and extras.
        if (sdkInt >= Build.VERSION_CODES.S) {
            payload = androidx.lifecycle.L_2(clip, ContentInfo.SOURCE_INPUT_METHOD)
        } else {
            val legacyBuilder = LegacyContentBuilder()
            payload = legacyBuilder
            legacyBuilder.clip = clip
            legacyBuilder.source = ContentInfo.SOURCE_INPUT_METHOD
        }
        payload.setLinkUri(contentImpl.linkUri())
        payload.setExtras(opts)
        val content = payload.build()
        return ViewContent.performReceiveContent(target as View, content) == null
    }

    /**
     * Stores the runtime on the shared CameraProvider.instance, passes target to
     * ContextUtils.applicationContext, and returns the provider.
     */
    override fun applyConfig(o: Any?): Any {
        val runtime = o as CameraRuntime
        val result = CameraProvider.instance
        result.cameraRuntime = runtime
        ContextUtils.applicationContext(target as Context)
        return result
    }
}
