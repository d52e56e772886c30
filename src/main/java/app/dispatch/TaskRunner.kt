/*
 * Runs one deferred action against an untyped target, with the action chosen by kind when run() is
 * called. Each branch casts target to the type it needs, so kind and target type must be paired
 * correctly when the runner is built. Kinds 0 to 28 each have a branch; any other value falls to
 * the last branch, which treats target as a CaptureSession. Branch 7 delegates to bindScan, which
 * assembles and binds the scanner's camera use cases, and branch 21 may delegate to
 * recreateThroughActivityThread below API 28. Neither field changes after construction, so a
 * runner repeats the same action each time it runs.
 */
package app.dispatch

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import android.util.Size
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import background.Worker
import camera.AnalysisConfig
import camera.ConfigValidator
import camera.ImmutableOptions
import camera.LensFilter
import camera.Operation
import camera.OutputConfigOptions
import camera.PreviewConfig
import camera.RequestResult
import camera.RequestTask
import camera2.AvailabilityCallback
import camera2.CaptureSession
import camera2.OpenCallback
import camera2.ScheduledReopen
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.common.util.concurrent.ListenableFuture
import common.StateChecks
import common.ThreadChecks
import component.DrawnReporter
import component.PendingRunnable
import endicons.ClearTextIconDelegate
import endicons.DropdownIconDelegate
import futures.PostedAction
import io.ktor.server.netty.EventLoopGroupProxy
import io.ktor.server.netty.cio.NettyHttpResponsePipeline
import java.lang.reflect.Method
import net.lifeupapp.lifeup.http.qrcode.BarcodeScanningActivity
import net.lifeupapp.lifeup.http.qrcode.ScanOverlay
import processing.CleanupTask
import processing.EdgeMap
import processing.PendingSurface
import processing.SettableTask
import processing.SurfaceOutput
import provider.CameraProvider
import recreation.LifecycleCheck
import recreation.RecreateHelper
import scanning.ScanClickListener
import scanning.ScanResultCallback
import sheet.SettleTracker

/**
 * Runnable whose [kind] selects the task it performs on [target].
 */
class TaskRunner(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {

    /**
     * Fixes kind at 26, so run() calls perform() on the RequestTask.
     */
    constructor(task: RequestTask, result: RequestResult) : this(task, 26)

    /**
     * Binds the preview and the barcode analysis use cases to the scanning activity.
     */
    private fun bindScan() {
        val activity = target as BarcodeScanningActivity
        val cameraProvider = activity.cameraProviderFuture.get() as CameraProvider
        // The overlay's current width and height become the analysis target resolution below, with
        // no check on their values, so a zero size is passed through as is.
        val width = (activity.binding.third as ScanOverlay).width
        val height = (activity.binding.third as ScanOverlay).height
        Log.i(activity.tag, "bindScan: width:$width height:$height")
        val previewBuilder = ConfigBuilder(3)
        val previewConfig = PreviewConfig(ImmutableOptions.from(previewBuilder.options))
        // Each config is validated before its use case is constructed from it.
        ConfigValidator.validate(previewConfig)
        val preview = PreviewUseCase(previewConfig)
        preview.surfaceExecutor = PreviewUseCase.defaultSurfaceExecutor
        preview.setSurfaceProvider((activity.binding.first as PreviewView).surfaceProvider)
        val filters = LinkedHashSet<LensFilter>()
        filters.add(LensFilter(1))
        val selection = CameraSelection()
        selection.filters = filters
        val analysisBuilder = ConfigBuilder(1)
        val size = Size(width, height)
        analysisBuilder.options.insertOption(OutputConfigOptions.targetResolution, size)
        analysisBuilder.options.insertOption(AnalysisConfig.backpressureStrategy, 0)
        val analysisConfig = AnalysisConfig(ImmutableOptions.from(analysisBuilder.options))
        ConfigValidator.validate(analysisConfig)
        val analysis = ImageAnalysisUseCase(analysisConfig)
        (activity.binding.second as ImageView).setOnClickListener(ScanClickListener(activity, 0))
        val imageHandler = ImageHandler(ScanResultCallback(cameraProvider, activity))
        // The analyzer is swapped under analysisLock. notifyActive runs only when no analyzer was
        // subscribed before, so replacing one does not notify again.
        synchronized(analysis.analysisLock) {
            analysis.analyzerAdapter.setAnalyzer(activity.analysisExecutor, CallbackDispatcher(imageHandler, 0))
            if (analysis.subscribedAnalyzer == null) {
                analysis.notifyActive()
            }
            analysis.subscribedAnalyzer = imageHandler
        }
        // Binding comes last, after the analyzer and surface provider are set, and ties both use
        // cases and the lens selection to the activity's lifecycle.
        cameraProvider.bindToLifecycle(activity, selection, analysis, preview)
    }

    /**
     * Recreates [activity] through its activity thread, relaunching it on API 26 and 27.
     * Returns false when the caller still has to recreate it.
     */
    private fun recreateThroughActivityThread(activity: Activity, sdkInt: Int, relaunchMethod: Method?): Boolean {
        val mainThread: Any
        val token: Any
        val application: Application
        val lifecycleCheck: LifecycleCheck
        try {
            // A null from either reflected field, or any throwable while reading them or
            // registering the callback, returns false, and the caller then falls back to
            // activity.recreate().
            mainThread = RecreateHelper.mainThreadField.get(activity) ?: return false
            token = RecreateHelper.tokenField.get(activity) ?: return false
            application = activity.application
            lifecycleCheck = LifecycleCheck(activity)
            application.registerActivityLifecycleCallbacks(lifecycleCheck)
        } catch (e: Throwable) {
            return false
        }
        val mainHandler = RecreateHelper.mainHandler
        try {
            // The kind 14 action is posted to the main handler before recreating. The finally
            // block posts the kind 15 action even if recreate or the reflected call throws.
            mainHandler.post(PostedAction(lifecycleCheck, 14, mainThread))
            try {
                if (sdkInt != Build.VERSION_CODES.O && sdkInt != Build.VERSION_CODES.O_MR1) {
                    activity.recreate()
                } else {
                    // On API 26 and 27 the relaunch method is invoked with token as its receiver.
                    // The non-null assertion relies on run() having checked relaunchMethod for
                    // these levels.
                    relaunchMethod!!.invoke(token, mainThread, null, null, 0, false, null, null, false, false)
                }
            } finally {
                mainHandler.post(PostedAction(application, 15, lifecycleCheck))
            }
            return true
        } catch (e: Throwable) {
            return false
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val analyzer = target as LatestImageAnalyzer
                // Under the analyzer's lock, postedImage is cleared and the cached image, if any,
                // is taken and analysed while the lock is still held.
                synchronized(analyzer.lock) {
                    analyzer.postedImage = null
                    val cachedImage = analyzer.cachedImage
                    if (cachedImage != null) {
                        analyzer.cachedImage = null
                        analyzer.analyzeImage(cachedImage)
                    }
                }
            }
            1 -> (target as PreviewUseCase).refresh()
            2 -> (target as Worker).finish()
            3 -> {
                val callback = target as AvailabilityCallback
                // The open attempt is skipped when the camera's state no longer equals the checked
                // value by the time this runs.
                if (callback.camera.state == 2) {
                    callback.camera.tryOpenCameraDevice(false)
                }
            }
            4 -> {
                val callback = target as OpenCallback
                if (callback.camera.state == 4) {
                    callback.camera.openCameraDevice()
                }
            }
            // Passing true lets the future's work be interrupted if it is already running.
            5 -> (target as ListenableFuture<*>).cancel(true)
            6 -> {
                val tracker = target as SettleTracker
                // posted is cleared first so another settle runnable can be posted. When i is
                // non-null and its continueSettling() returns true, continueSettlingTo is called
                // again with the target state; otherwise r is called only when h equals 2.
                tracker.posted = false
                val behavior = tracker.behavior as SideSheetBehavior<*>
                val dragHelper = behavior.i
                if (dragHelper != null && dragHelper.continueSettling()) {
                    tracker.continueSettlingTo(tracker.targetState)
                } else if (behavior.h == 2) {
                    behavior.r(tracker.targetState)
                }
            }
            7 -> bindScan()
            8 -> (target as SurfaceOutput).close()
            9 -> {
                val surface = target as PendingSurface
                // The cancelled flag is set before finish() is called, so it is already set when
                // finish runs.
                surface.cancelled = true
                surface.finish()
            }
            10 -> (target as SettableTask).complete()
            11 -> {
                // A null edge map releases nothing. Otherwise checkMainThread is called before
                // each edge is released, and the edge is flagged released afterwards.
                val edges = (target as ObjectHolder).first as EdgeMap?
                if (edges != null) {
                    for (edge in edges.values) {
                        ThreadChecks.checkMainThread()
                        edge.release()
                        edge.released = true
                    }
                }
            }
            12 -> (target as ClearTextIconDelegate).animateIcon(true)
            13 -> {
                val delegate = target as DropdownIconDelegate
                // The popup state is read once and used for both the icon's checked state and
                // popupDirty, so the two agree after this runs.
                val popupShowing = delegate.autoCompleteView.isPopupShowing
                delegate.setIconChecked(popupShowing)
                delegate.popupDirty = popupShowing
            }
            14 -> (target as TextInputLayout).z.requestLayout()
            15 -> (target as CleanupTask).perform()
            16 -> {
                val owner = target as androidx.lifecycle.M_2
                // When f is 0, ON_PAUSE is dispatched and i is set. ON_STOP then requires c to be
                // 0 and i to be set, by this run or an earlier one, and it also sets z.
                val resumedCount = owner.f
                val registry = owner.T
                if (resumedCount == 0) {
                    owner.i = true
                    registry.d(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.c == 0 && owner.i) {
                    registry.d(Lifecycle.Event.ON_STOP)
                    owner.z = true
                }
            }
            17 -> (target as Activity).invalidateOptionsMenu()
            18 -> {
                val pending = target as PendingRunnable
                val runnable = pending.runnable
                // The runnable is cleared only after it returns, so one that throws stays stored;
                // a null runnable makes this a no-op.
                if (runnable != null) {
                    runnable.run()
                    pending.runnable = null
                }
            }
            19 -> DrawnReporter.reportIfReady(target as DrawnReporter)
            20 -> (target as com.google.android.material.timepicker.e).m()
            21 -> {
                val activity = target as Activity
                // A finishing activity is left alone; API 28 and above recreate directly.
                if (!activity.isFinishing) {
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= Build.VERSION_CODES.P) {
                        activity.recreate()
                    } else {
                        val relaunchNeeded = sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1
                        val relaunchMethod = RecreateHelper.requestRelaunchMethod
                        // The activity-thread path is tried only when, on API 26 and 27, a
                        // relaunch method exists, and at least one performStop method was found.
                        // If the helper returns true, run() ends. Example: on API 26 with no
                        // relaunch method the condition fails and plain recreate() runs.
                        if ((!relaunchNeeded || relaunchMethod != null) &&
                            (RecreateHelper.performStop3Method != null || RecreateHelper.performStop2Method != null) &&
                            recreateThroughActivityThread(activity, sdkInt, relaunchMethod)
                        ) {
                            return
                        }
                        activity.recreate()
                    }
                }
            }
            22 -> EventLoopGroupProxy.a(target as Runnable)
            23 -> NettyHttpResponsePipeline.e(target as NettyHttpResponsePipeline)
            24 -> {
                // Requests the soft keyboard for the view with no flags.
                val view = target as View
                (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
            }
            25 -> (target as Operation).perform()
            26 -> (target as RequestTask).perform()
            27 -> {
                val reopen = target as ScheduledReopen
                // A cancelled reopen does nothing. Otherwise the camera's state is checked first,
                // then the camera is reopened, forced or not as shouldForceOpen decides, with true
                // passed in both cases.
                if (!reopen.cancelled) {
                    StateChecks.checkState(null, reopen.stateCallback.camera.state == 7)
                    val forceOpen = reopen.stateCallback.shouldForceOpen()
                    val camera = reopen.stateCallback.camera
                    if (forceOpen) {
                        camera.tryForceOpenCameraDevice(true)
                    } else {
                        camera.tryOpenCameraDevice(true)
                    }
                }
            }
            28 -> {
                // Each session is passed itself as the argument to notifyClosed.
                for (session in target as LinkedHashSet<CaptureSession>) {
                    session.notifyClosed(session)
                }
            }
            else -> {
                // Kind 29 and any other value not matched above land here.
                val session = target as CaptureSession
                session.notifyReady(session)
            }
        }
    }
}
