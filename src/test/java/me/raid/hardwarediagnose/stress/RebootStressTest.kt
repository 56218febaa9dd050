/*
 * Tests the reboot stress loop under Robolectric with the computation scheduler replaced by a
 * TestScheduler, so the countdown moves only when tick() advances it. The shadow PowerManager
 * counts reboot requests instead of rebooting. boot() plays the device coming back up: it delivers
 * the boot broadcast to RebootCompleteReceiver and starts the RebootingActivity that was launched.
 * The tests chain reboot, boot and tick to check the boot count, the summary, cancel, invalid
 * input, and when the countdown stops.
 */
package me.raid.hardwarediagnose.stress

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.widget.Button
import android.widget.EditText
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.stress.reboot.RebootCompleteReceiver
import me.raid.hardwarediagnose.stress.reboot.RebootManager
import me.raid.hardwarediagnose.stress.reboot.RebootStressTestActivity
import me.raid.hardwarediagnose.stress.reboot.RebootingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RebootStressTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val powerManager get() = shadowOf(app.getSystemService(PowerManager::class.java))
    private val clock = TestScheduler()

    @Before
    fun countdownOnATestClock() {
        // Timers on the computation scheduler fire only when clock is advanced.
        // RxJavaPlugins.reset() in @After also clears the schedule handler that the last test
        // installs.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    @After
    fun reset() {
        RxJavaPlugins.reset()
    }

    /** The device comes up again: the boot broadcast, then the screen it starts, if any. */
    private fun boot(): RebootingActivity? {
        RebootCompleteReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Drains every started intent and keeps the last one aimed at RebootingActivity; null
        // means the boot started no screen.
        val started = generateSequence { shadowOf(app).nextStartedActivity }
            .lastOrNull { it.component?.className == RebootingActivity::class.java.name } ?: return null
        val activity = Robolectric.buildActivity(RebootingActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Advancing the virtual time fires every timer that falls due, and draining the main looper
     * then lets the dialog and reboot calls react.
     */
    private fun tick(seconds: Long) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The dialog is a framework android.app.AlertDialog, not the support-library one.
     */
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private val message get() = shadowOf(dialog).message.toString()

    @Test
    fun rebootLoopCountsEachBootUntilTheSummary() {
        val activity = Robolectric.setupActivity(RebootStressTestActivity::class.java)
        activity.findViewById<EditText>(R.id.et_reboot_times).setText("3")
        activity.findViewById<EditText>(R.id.et_reboot_delay).setText("5")
        activity.findViewById<Button>(R.id.btn_reboot).performClick()
        // With 3 times and a 5-second delay, pressing reboot requests the first reboot at once.
        assertEquals(1, powerManager.timesRebooted)

        boot()!!
        tick(4)
        // Four of the five seconds have passed, so 1 second remains and no new reboot has been
        // requested.
        assertEquals("已重启1/3次\n设备将在1秒后重启", message)
        assertEquals(1, powerManager.timesRebooted)
        tick(1)
        assertEquals(2, powerManager.timesRebooted)

        boot()!!
        // The positive button reboots at once, without waiting for the countdown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, powerManager.timesRebooted)

        boot()!!
        // The third boot completes 3 of 3: only the opening of the summary is compared, and no
        // further reboot is requested.
        assertTrue(message, message.startsWith("重启3次完毕\n耗时"))
        assertEquals(3, powerManager.timesRebooted)
        // After the summary, a further boot starts nothing.
        assertNull(boot())
    }

    @Test
    fun cancelStopsTheCountdownAndEndsTheSession() {
        // Scheduling directly requests the first reboot, which is the one counted at the end of
        // this test.
        app.rebootManager.schedule(RebootManager.RebootConfig(3, 5))
        val activity = boot()!!
        tick(2)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // Ten more seconds bring no reboot, because cancel stopped the countdown.
        tick(10)
        assertEquals(1, powerManager.timesRebooted)
        assertEquals(RebootManager.RebootSessionInfo.Status.INACTIVE, app.rebootManager.getSessionInfo()!!.status)
        assertNull(boot())
    }

    @Test
    fun zeroOrEmptyTimesOrDelayStartsNothing() {
        val activity = Robolectric.setupActivity(RebootStressTestActivity::class.java)
        // With zero times, this toast is shown and, as the end of the test checks, no reboot is
        // requested.
        activity.findViewById<EditText>(R.id.et_reboot_times).setText("0")
        activity.findViewById<EditText>(R.id.et_reboot_delay).setText("5")
        activity.findViewById<Button>(R.id.btn_reboot).performClick()
        assertEquals("该 App 不是系统 App, 也没有 root", ShadowToast.getTextOfLatestToast())
        // An empty times field and then an empty delay field each start nothing.
        activity.findViewById<EditText>(R.id.et_reboot_times).setText("")
        activity.findViewById<Button>(R.id.btn_reboot).performClick()
        activity.findViewById<EditText>(R.id.et_reboot_times).setText("3")
        activity.findViewById<EditText>(R.id.et_reboot_delay).setText("")
        activity.findViewById<Button>(R.id.btn_reboot).performClick()
        assertEquals(0, powerManager.timesRebooted)
        assertNull(boot())
    }

    @Test
    fun aDirectBootDeviceSendsBothBootBroadcastsButCountsOneBoot() {
        app.rebootManager.schedule(RebootManager.RebootConfig(3, 5))
        // The locked-boot broadcast arrives before the ordinary one, and together they count as a
        // single boot.
        RebootCompleteReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        boot()!!
        assertEquals(1, app.rebootManager.getSessionInfo()!!.rebootedTimes)
    }

    @Test
    fun countdownStopsWhenTheDialogClosesAndAtZero() {
        var runs = 0
        // Wraps every scheduled runnable so that any timer work still running is counted in runs.
        RxJavaPlugins.setScheduleHandler { r -> Runnable { runs++; r.run() } }
        app.rebootManager.schedule(RebootManager.RebootConfig(3, 5))
        boot()!!
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // One tick lets anything already due run before the counter is reset.
        tick(1)
        runs = 0
        tick(10)
        assertEquals(0, runs)

        // Reboots requested so far: one from the first schedule and one from this schedule. With a
        // 1-second delay, one tick brings the count to 3.
        app.rebootManager.schedule(RebootManager.RebootConfig(3, 1))
        boot()!!
        tick(1)
        assertEquals(3, powerManager.timesRebooted)
        runs = 0
        tick(10)
        // The countdown stops at zero and schedules no further work.
        assertEquals(0, runs)
    }
}
