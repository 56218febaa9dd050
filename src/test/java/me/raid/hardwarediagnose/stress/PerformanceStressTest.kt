/*
 * Exercises the performance stress screen under Robolectric with the Choreographer paused, so
 * frames and posted work run only when the test advances the main looper's clock. One test opens
 * the screen, waits for the FPS line, then adds, cancels and clears ping and write workers. A
 * second test drives a row's colour from a worker whose status the test controls. The last test
 * checks how AddressGenerator maps integers into the configured network.
 */
package me.raid.hardwarediagnose.stress

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.stress.performance.PerformanceTestFragment
import me.raid.hardwarediagnose.stress.performance.StressWorker
import me.raid.hardwarediagnose.util.AddressGenerator
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PerformanceStressTest {
    private val network = AddressGenerator.network

    /** Frames come as the test moves the clock on, as they do on a device 60 times a second. */
    @Before
    fun framesByTheClock() {
        // While it is paused, frame callbacks run only when the looper's clock moves forward.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun restoreNetwork() {
        AddressGenerator.network = network
    }

    /** One frame: the views are laid out (ending the frame's barrier) and what was posted runs. */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    /**
     * Polls every 10 ms of real time and advances one frame each round, failing with "timed out"
     * once five seconds have passed.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            frame()
        }
    }

    /**
     * Null when the background is not a plain ColorDrawable.
     */
    private val View.colour get() = (background as? ColorDrawable)?.color
    private fun ViewGroup.rows() = (0 until childCount).map { getChildAt(it) }
    private fun View.name() = findViewById<TextView>(R.id.tv_name).text.toString()

    @Test
    fun fpsLineAndWorkersThatCanBeCancelledAndCleared() {
        // A loopback network makes every ping address start with 127.
        AddressGenerator.network = "127.0.0.0/8"
        val activity = Robolectric.setupActivity(HardwareStressTestActivity::class.java)
        activity.findViewById<View>(R.id.layout_performance).performClick()
        frame()
        val view = activity.supportFragmentManager.findFragmentByTag("performance")!!.view!!
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The FPS line becomes digits only after frames have been counted.
        waitUntil { view.findViewById<TextView>(R.id.tv_fps).text.matches(Regex("\\d+")) }

        val pings = view.findViewById<ViewGroup>(R.id.layout_network_thread_container)
        // Choosing spinner position 1 and then adding creates five ping rows at once.
        view.findViewById<Spinner>(R.id.sp_network_thread_num).setSelection(1)
        view.findViewById<View>(R.id.btn_add_network_thread).performClick()
        assertEquals(5, pings.childCount)
        assertTrue(pings.rows().all { it.name().startsWith("ping 127.") })
        // A row turns green when its worker reports ACTIVE, as the colour test shows.
        waitUntil { pings.rows().all { it.colour == Color.GREEN } }
        // Cancel removes only its own row.
        pings.getChildAt(0).findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals(4, pings.childCount)
        view.findViewById<View>(R.id.btn_clear_network_thread).performClick()
        assertEquals(0, pings.childCount)

        val writes = view.findViewById<ViewGroup>(R.id.layout_io_container)
        // Each click adds one write worker, named "write" followed by a number.
        view.findViewById<View>(R.id.btn_add_io_thread).performClick()
        assertEquals(1, writes.childCount)
        assertTrue(writes.getChildAt(0).name().matches(Regex("write \\d+")))
        waitUntil { writes.getChildAt(0).colour == Color.GREEN }
        view.findViewById<View>(R.id.btn_clear_io_thread).performClick()
        assertEquals(0, writes.childCount)
    }

    @Test
    fun rowColourFollowsTheWorkerStatus() {
        // BehaviorSubject starts at INACTIVE and replays its latest status to each new subscriber.
        val status = BehaviorSubject.createDefault(StressWorker.Status.INACTIVE)
        val worker = object : StressWorker {
            override val name = "worker"
            override fun observeStatus(): Observable<StressWorker.Status> = status
            override fun check() {}
            override fun dispose() {}
        }
        val activity = Robolectric.setupActivity(HardwareStressTestActivity::class.java)
        // The row holder is created directly, outside the fragment.
        val row = PerformanceTestFragment.WorkerItemHolder.create(LayoutInflater.from(activity), worker).containerView!!
        for ((state, colour) in listOf(StressWorker.Status.ACTIVE to Color.GREEN,
                StressWorker.Status.ERROR to Color.RED, StressWorker.Status.INACTIVE to Color.LTGRAY)) {
            status.onNext(state)
            // The colour is read only after a frame has run.
            frame()
            assertEquals(state.name, colour, row.colour)
        }
    }

    @Test
    fun pingAddressesStayInTheSetNetwork() {
        AddressGenerator.network = "0.0.0.0/0"
        assertEquals("1.2.3.4", AddressGenerator.fromInt(0x01020304))
        // Math.abs(Int.MIN_VALUE) overflows and stays 0x80000000, so under /0 it maps to
        // 128.0.0.0.
        assertEquals("128.0.0.0", AddressGenerator.fromInt(Math.abs(Int.MIN_VALUE)))
        AddressGenerator.network = "127.0.0.0/8"
        assertEquals("127.255.255.255", AddressGenerator.fromInt(Int.MAX_VALUE))
        assertEquals("127.0.0.0", AddressGenerator.fromInt(Int.MIN_VALUE))
        assertEquals("127.2.3.4", AddressGenerator.fromInt(0x01020304))
    }
}
