/*
 * Runs TaskRunner and CallbackDispatcher against view, lifecycle and engine targets on a
 * Robolectric activity. Each kind is checked by an effect that can be seen afterwards: flags on
 * the target, a layout request, the soft keyboard, or which activity instance the controller
 * holds. Several tests idle the main looper, because the effect is posted there and not done
 * during the run itself.
 */
package app.dispatch

import android.app.Activity
import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.ContentInfo
import android.view.View
import android.view.inputmethod.InputContentInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import androidx.lifecycle.M_2
import background.Worker
import com.google.android.material.sidesheet.DragHelper
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.e
import component.DrawnReporter
import component.PendingRunnable
import contentinfo.InputContent
import endicons.ClearTextIconDelegate
import endicons.DropdownIconDelegate
import inputcontent.InputContentImpl
import io.ktor.server.netty.EventLoopGroupProxy
import io.ktor.server.netty.cio.NettyHttpResponsePipeline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sheet.SettleTracker

@RunWith(RobolectricTestRunner::class)
class UiCallbacksTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a freshly set-up activity and
     * controller.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity = controller.get()

    private fun run(target: Any?, kind: Int) = TaskRunner(target, kind).run()

    @Test
    fun uiKinds() {
        val worker = Worker()
        run(worker, 2)
        val future = ResolvableFuture.create<Any?>()
        run(future, 5)
        val icon = ClearTextIconDelegate()
        run(icon, 12)
        val dropdown = DropdownIconDelegate(AutoCompleteTextView(activity)).apply { checked = true; popupDirty = true }
        run(dropdown, 13)
        // Kinds 2, 5, 12 and 13 finish the worker, cancel the future, show the clear-text icon,
        // and clear the dropdown's checked and popupDirty flags.
        assertTrue(worker.finished && future.isCancelled && icon.iconShown && !dropdown.checked && !dropdown.popupDirty)

        val field = TextInputLayout(activity)
        field.measure(0, 0)
        field.layout(0, 0, 10, 10)
        // Measuring and laying out first leaves no layout request pending, so the
        // isLayoutRequested check afterwards reflects kind 14.
        run(field, 14)
        assertTrue(field.z.isLayoutRequested)
        run(activity, 17)

        val ready = DrawnReporter(true)
        val notReady = DrawnReporter(false)
        run(ready, 19)
        run(notReady, 19)
        // Kind 19 reports only for the reporter built with true.
        assertTrue(ready.reported && !notReady.reported)
        var picked = false
        run(e { picked = true }, 20)
        assertTrue(picked)

        val input = EditText(activity)
        activity.setContentView(input)
        run(input, 24)
        // The field is set as the content view so that it is attached and can take focus. Kind 24
        // then shows the soft keyboard, which the shadow InputMethodManager records.
        assertTrue(shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible)
    }

    @Test
    fun sheetSettlesThenTakesItsTargetState() {
        val behavior = SideSheetBehavior<View>(DragHelper(2), 2)
        val tracker = SettleTracker(behavior)
        tracker.continueSettlingTo(5)
        shadowOf(Looper.getMainLooper()).idle()
        // Settling continues in work posted to the main looper, so only after idling does the
        // behaviour hold the target 5 with nothing left posted. With a null drag helper the
        // starting 3 is kept.
        assertTrue(behavior.h == 5 && !tracker.posted)
        val idle = SideSheetBehavior<View>(null, 3)
        SettleTracker(idle).continueSettlingTo(5)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, idle.h)
    }

    @Test
    fun pendingRunnableRunsOnce() {
        var runs = 0
        val pending = PendingRunnable { runs++ }
        run(pending, 18)
        run(pending, 18)
        // The count shows that the second run does nothing.
        assertEquals(1, runs)
        val failing = PendingRunnable { error("boom") }
        assertThrows(IllegalStateException::class.java) { run(failing, 18) }
        // When the block throws, the exception reaches the caller and runnable is still set
        // afterwards.
        assertTrue(failing.runnable != null)
    }

    @Test
    fun committedContentReachesTheView() {
        var received: ContentInfo? = null
        var consume = true
        val view = View(activity)
        // The listener returns null to consume the payload, or hands it back unchanged when
        // consume is false. onCommitContent's boolean follows that choice.
        view.setOnReceiveContentListener(arrayOf("image/*")) { _, payload -> received = payload; if (consume) null else payload }
        val info = InputContentInfo(Uri.parse("content://images/1"), ClipDescription("cat", arrayOf("image/png")), Uri.parse("https://example.org/1.png"))
        val content = InputContent(InputContentImpl(info))

        assertTrue(CallbackDispatcher(view, 0).onCommitContent(content, 1, null))
        assertEquals(Uri.parse("content://images/1"), received!!.clip.getItemAt(0).uri)
        assertEquals(Uri.parse("https://example.org/1.png"), received!!.linkUri)
        assertEquals(ContentInfo.SOURCE_INPUT_METHOD, received!!.source)
        // With flag 1 the content arrives as a ContentInfo from the input method. It carries the
        // content URI as its clip item, the link URI, and the original InputContentInfo in its
        // extras.
        assertSame(info, received!!.extras!!.getParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", InputContentInfo::class.java))

        consume = false
        assertFalse(CallbackDispatcher(view, 0).onCommitContent(content, 0, null))
        // With flag 0 the listener still receives the payload, but its extras are null, and
        // returning the payload makes onCommitContent give false.
        assertNull(received!!.extras)
    }

    @Test
    fun activityIsRecreatedUnlessFinishing() {
        run(activity, 21)
        shadowOf(Looper.getMainLooper()).idle()
        val recreated = controller.get()
        assertNotSame(activity, recreated)
        recreated.finish()
        run(recreated, 21)
        shadowOf(Looper.getMainLooper()).idle()
        // Kind 21 recreates an activity that is not finishing, so after idling the controller
        // holds a new instance. Once finish() has been called, the same kind leaves the instance
        // in place.
        assertSame(recreated, controller.get())
    }

    @Test
    fun processLifecyclePausesThenStops() {
        val idle = M_2(0, 0)
        val resumed = M_2(1, 0)
        val started = M_2(0, 1)
        for (owner in listOf(idle, resumed, started)) run(owner, 16)
        // Kind 16 sends ON_PAUSE and ON_STOP depending on the two numbers given to M_2. With both
        // at 0 it sends both events, with the first at 1 it sends neither, and with the second at
        // 1 it sends only ON_PAUSE.
        assertEquals(listOf(listOf(ON_PAUSE, ON_STOP), emptyList(), listOf(ON_PAUSE)), listOf(idle, resumed, started).map { it.T.events })
        assertTrue(idle.i && idle.z && !resumed.i && started.i && !started.z)
    }

    @Test
    fun engineKindsRunOnTheirStandIns() {
        val ran = mutableListOf<Int>()
        run(Runnable { ran += 22 }, 22)
        run(NettyHttpResponsePipeline { ran += 23 }, 23)
        // Kinds 22 and 23 just run the given Runnable or pipeline block, and the list checks that
        // they ran in call order.
        assertEquals(listOf(22, 23), ran)
    }
}
