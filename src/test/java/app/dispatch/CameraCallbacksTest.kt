/*
 * Exercises CallbackDispatcher and TaskRunner, which both choose their behaviour from a target
 * object plus an integer kind. The targets here are camera and processing classes. Each test
 * builds a target, runs or dispatches it with one kind, and then checks what can be seen
 * afterwards: flags such as closed, released or ready, the openedBy record, or the future bound to
 * a stored completer. completer() ties a completer to a future through a waiter, so both
 * attachCompleter's return value and the completion can be checked.
 */
package app.dispatch

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.ResolvableFuture
import camera.ImageReader
import camera.ImmutableOptions
import camera.MutableOptions
import camera.Operation
import camera.PreviewConfig
import camera.RequestResult
import camera.RequestTask
import camera2.AvailabilityCallback
import camera2.Camera
import camera2.CameraControl
import camera2.CaptureSession
import camera2.OpenCallback
import camera2.RepeatingRequestWaiter
import camera2.ScheduledReopen
import camera2.StateCallback
import camera2.StateSink
import camera2.ZslControl
import characteristics.CharacteristicsCompat
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import preview.TextureViewPreview
import processing.CleanupTask
import processing.EdgeMap
import processing.OutputConfig
import processing.PendingSurface
import processing.SettableTask
import processing.SurfaceEdge
import processing.SurfaceOutput
import provider.CameraProvider
import tasks.Task

@RunWith(RobolectricTestRunner::class)
class CameraCallbacksTest {
    /**
     * Builds a TaskRunner for one target and kind and calls its run method directly.
     */
    private fun run(target: Any?, kind: Int) = TaskRunner(target, kind).run()

    /**
     * Frames are compared only by identity and by their closed flag, so their size and content do
     * not matter.
     */
    private fun frame() = Frame(1, 1, ByteArray(1))

    /** A completer and its future (kept by a waiter), so that a test can see the label attachCompleter returns. */
    private fun completer(): Pair<CallbackToFutureAdapter.Completer<Any?>, ListenableFuture<*>> {
        val waiter = RepeatingRequestWaiter()
        val future = CallbackToFutureAdapter.getFuture(CallbackDispatcher(waiter, 0))
        // Getting the future with kind 0 stores the completer in waiter.completer, which is how it
        // is recovered here. The !! fails if that kind stops storing it.
        return waiter.completer!! to future
    }

    @Test
    fun latestImageIsAnalysedOnce() {
        val analyzer = LatestImageAnalyzer()
        val posted = mutableListOf<Runnable>()
        val seen = mutableListOf<Frame>()
        analyzer.setAnalyzer({ posted += it }, object : FrameListener {
            override fun onStateChanged(frame: Frame) {
                seen += frame
            }
        })
        val first = frame()
        val second = frame()
        // The second frame arrives before anything posted has run. The first frame is closed at
        // once and replaced, so exactly one runnable is posted.
        analyzer.onImageArrived(first)
        analyzer.onImageArrived(second)
        assertTrue(first.closed)
        // The same single runnable runs twice. The second run finds no posted image, so the
        // listener sees only the second frame, which is closed after analysis.
        posted.single().run()
        posted.single().run()
        assertEquals(listOf(second), seen)
        assertTrue(second.closed)
        assertNull(analyzer.postedImage)
    }

    @Test
    fun cameraKinds() {
        val previewView = PreviewView(RuntimeEnvironment.getApplication())
        val preview = PreviewUseCase(PreviewConfig(ImmutableOptions.from(MutableOptions())))
        preview.surfaceExecutor = Executor {}
        preview.setSurfaceProvider(previewView.surfaceProvider)
        // Kind 1 hands the preview to the PreviewView through its surface provider.
        // surfaceExecutor drops every task, so nothing posted to it ever runs.
        run(preview, 1)
        assertSame(preview, previewView.preview)

        val cameras = List(7) { Camera(listOf(2, 5, 4, 7, 7, 1, 1)[it]) }
        run(AvailabilityCallback(cameras[0]), 3)
        run(AvailabilityCallback(cameras[1]), 3)
        run(OpenCallback(cameras[2]), 4)
        run(ScheduledReopen(StateCallback(cameras[3], true)), 27)
        run(ScheduledReopen(StateCallback(cameras[4], false)), 27)
        run(ScheduledReopen(StateCallback(cameras[5], false)).apply { cancelled = true }, 27)
        assertThrows(IllegalStateException::class.java) { run(ScheduledReopen(StateCallback(cameras[6], false)), 27) }
        // Expected results: kind 3 on the first availability callback records tryOpen(false) and
        // on the second records nothing, and kind 4 records open. Kind 27 records
        // tryForceOpen(true) when the state callback flag is true and tryOpen(true) when it is
        // false, and does nothing once cancelled. With the same false flag, the last camera throws
        // instead, so the result also depends on the Camera argument.
        assertEquals(listOf("tryOpen(false)", null, "open", "tryForceOpen(true)", "tryOpen(true)", null, null), cameras.map { it.openedBy })

        val output = SurfaceOutput()
        // Getting a future with kind 7 stores the output's close completer. Running kind 8 then
        // closes the output and completes that future.
        val closing = CallbackToFutureAdapter.getFuture(CallbackDispatcher(output, 7))
        run(output, 8)
        assertTrue(output.closed && closing.isDone)
        val surface = PendingSurface()
        // Kind 9 cancels the pending surface's result future.
        run(surface, 9)
        assertTrue(surface.result.isCancelled)
        val task = SettableTask()
        val completing = CallbackToFutureAdapter.getFuture(CallbackDispatcher(task, 6))
        // Kind 6 stored the task's completer when the future was made, and kind 10 completes it.
        run(task, 10)
        assertTrue(completing.isDone)

        val edges = EdgeMap().apply { put(OutputConfig(0, false), SurfaceEdge()); put(OutputConfig(90, true), SurfaceEdge()) }
        run(ObjectHolder(edges, null, null), 11)
        // Kind 11 releases every edge in the map, whatever output config keys it. An ObjectHolder
        // with only nulls must run without throwing.
        run(ObjectHolder(null, null, null), 11)
        assertTrue(edges.values.all { it.released })

        val ran = mutableListOf<Int>()
        run(CleanupTask { ran += 15 }, 15)
        run(Operation { ran += 25 }, 25)
        TaskRunner(RequestTask { ran += 26 }, RequestResult()).run()
        // Kinds 15 and 25 run the wrapped block, and so does the RequestTask runner built with a
        // RequestResult. The list also checks that they ran in call order.
        assertEquals(listOf(15, 25, 26), ran)

        val sessions = linkedSetOf(CaptureSession(), CaptureSession())
        run(sessions, 28)
        val ready = CaptureSession()
        run(ready, 99)
        // Kind 28 on a set closes every session in it. Kind 99 on a single session marks it ready
        // and leaves it open.
        assertTrue(sessions.all { it.closed } && ready.ready && !ready.closed)
    }

    @Test
    fun completersByKind() {
        val source = ResolvableFuture.create<Any?>()
        val (propagating, propagated) = completer()
        // Kind 3 on a future links the completer to it and returns a label starting with
        // nonCancellationPropagating. Setting the source then completes the linked future with the
        // same value.
        assertTrue(CallbackDispatcher(source, 3).attachCompleter(propagating).toString().startsWith("nonCancellationPropagating["))
        source.set("value")
        assertEquals("value", propagated.get())
        val kept = ResolvableFuture.create<Any?>()
        // Cancelling the future made with kind 3 leaves the source uncancelled, so cancellation
        // does not travel back to the source.
        CallbackToFutureAdapter.getFuture(CallbackDispatcher(kept, 3)).cancel(false)
        assertFalse(kept.isCancelled)

        val task = SettableTask()
        val output = SurfaceOutput()
        val texture = TextureViewPreview()
        val waiter = RepeatingRequestWaiter()
        val futures = listOf(task to 6, output to 7, texture to 12, waiter to 0).map { (target, kind) -> CallbackToFutureAdapter.getFuture(CallbackDispatcher(target, kind)) }
        // Kinds 6, 7, 12 and 0 each store the completer in a different field of their target.
        // Setting those completers to 0, 1, 2 and 3 must complete the matching futures with those
        // same numbers, in that order.
        listOf(task.completer, output.closeCompleter, texture.nextFrameCompleter.get(), waiter.completer).forEachIndexed { index, completer -> completer!!.set(index) }
        assertEquals(listOf(0, 1, 2, 3), futures.map { it.get() })

        val queued = mutableListOf<Runnable>()
        val control = CameraControl { queued += it }
        val (configuring, configured) = completer()
        // Kind 13 returns the label updateSessionConfigAsync and only queues the update on the
        // control's executor. The count stays 0 until the queued runnable runs, and that run also
        // completes the future.
        assertEquals("updateSessionConfigAsync", CallbackDispatcher(control, 13).attachCompleter(configuring))
        assertEquals(0, control.sessionConfigUpdates)
        queued.single().run()
        assertTrue(control.sessionConfigUpdates == 1 && configured.isDone)
    }

    @Test
    fun imagesAvailableByKind() {
        val older = frame()
        val latest = frame()
        val collector = ImageCollector()
        // Kind 1 keeps only the latest of the two waiting images, closes the older one and leaves
        // no pending images.
        CallbackDispatcher(collector, 1).onImageAvailable(ImageReader(older, latest))
        assertTrue(collector.images == listOf(latest) && older.closed && collector.pendingImages == 0)

        val stray = frame()
        CallbackDispatcher(null, 2).onImageAvailable(ImageReader(stray))
        CallbackDispatcher(null, 2).onImageAvailable(ImageReader().apply { closed = true })
        // With no target, kind 2 closes any image it acquires. A reader that is already closed and
        // has no image must be handled without failing.
        assertTrue(stray.closed)

        val zsl = ZslControl(1)
        val first = frame()
        val second = frame()
        for (image in listOf(first, second)) CallbackDispatcher(zsl, 0).onImageAvailable(ImageReader(image))
        CallbackDispatcher(zsl, 0).onImageAvailable(ImageReader().apply { closed = true })
        // After two images, ZslControl(1)'s ring buffer holds only the second one and the first is
        // closed. A closed reader adds nothing.
        assertTrue(zsl.ringBuffer.images.toList() == listOf(second) && first.closed)
    }

    @Test
    fun rotationIsMirroredAndNormalised() {
        val edges = listOf(270 to true, 180 to false, 0 to false).associate { (degrees, mirror) -> OutputConfig(degrees, mirror) to SurfaceEdge() }
        CallbackDispatcher(edges, 0).applyRotation(TransformationInfo(90))
        // associate keeps insertion order, so values line up with the input list. The edges
        // without mirroring add 90 (180 becomes 270, 0 becomes 90), and the mirrored 270 edge ends
        // at 180.
        assertEquals(listOf(180, 270, 90), edges.values.map { it.rotationDegrees })
    }

    @Test
    fun smallCallbacks() {
        val image = frame()
        CallbackDispatcher(image, 0).onClose(Task())
        // onClose closes the image that is the dispatcher's target, whatever task it is given.
        assertTrue(image.closed)

        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, 1)
        assertEquals(1, CallbackDispatcher(CharacteristicsCompat(characteristics), 0).getCharacteristic(CameraCharacteristics.LENS_FACING))

        val sink = StateSink()
        CallbackDispatcher(sink, 0).a0("state")
        assertEquals("state", sink.value)

        val runtime = CameraRuntime(RuntimeEnvironment.getApplication())
        // apply with a CameraRuntime target returns that runtime's own initFuture and not a new
        // future.
        assertSame(runtime.initFuture, CallbackDispatcher(runtime, 0).apply(null))
        val provider = CallbackDispatcher(RuntimeEnvironment.getApplication(), 0).applyConfig(runtime)
        // applyConfig sets CameraProvider.instance's runtime to the one given and returns that
        // same instance.
        assertTrue(provider === CameraProvider.instance && CameraProvider.instance.cameraRuntime === runtime)
    }
}
