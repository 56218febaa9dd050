/*
 * Runs HardwareDiagnoseActivity's check rows under Robolectric with controlled hardware. A
 * TestScheduler replaces RxJava's computation scheduler, so timed steps happen only when a test
 * moves the clock. Shadows stand in for Bluetooth, the media player, displays and the build model,
 * and ShadowDialog reaches the dialog each row opens. The first test runs all eight items in
 * sequence, answering each question, then checks the row statuses and the report body the app
 * posts. The other tests open one row by click and check what its dialog does.
 */
package me.raid.hardwarediagnose.hardware

import android.app.AlertDialog
import android.app.Dialog
import android.app.Presentation
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Looper
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import channelserver.ChannelServer
import com.agsw.FabricView.FabricView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.api.ApiEnvironment
import me.raid.hardwarediagnose.hardware.brightness.BrightnessDialog
import me.raid.hardwarediagnose.hardware.dualscreen.MainScreenDialog
import me.raid.hardwarediagnose.hardware.keyboard.KeyboardDiagnoseDialog
import me.raid.hardwarediagnose.hardware.light.LightDiagnose
import me.raid.hardwarediagnose.hardware.sound.SoundTestDialog
import me.raid.hardwarediagnose.hardware.touch.TouchScreenDialog
import me.raid.hardwarediagnose.widget.LabelAndContentView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** A device's adapter: enable() only starts switching it on, and discovery needs it on. */
@Implements(BluetoothAdapter::class)
class SwitchingOnBluetoothAdapter : ShadowBluetoothAdapter() {
    /**
     * Leaves the adapter off but in STATE_TURNING_ON, so the app has to wait for a state-change
     * broadcast before it can discover. enable() still returns true, as the platform does once
     * switching on has started.
     */
    @Implementation
    override fun enable() = true.also { if (!isEnabled) setState(BluetoothAdapter.STATE_TURNING_ON) }

    /**
     * Refuses discovery while the adapter is off, so no scan can start until its state is
     * STATE_ON.
     */
    @Implementation
    override fun startDiscovery() = isEnabled && super.startDiscovery()
}

@RunWith(RobolectricTestRunner::class)
class DeviceItemsTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Whatever the app schedules on the computation scheduler, such as the end of a Bluetooth
     * scan, fires only when found() advances this clock.
     */
    private val clock = TestScheduler()
    /**
     * Every MediaPlayer the app creates, collected by the create listener, so a test can check the
     * one the sound dialog started.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    private lateinit var activity: HardwareDiagnoseActivity

    @Before
    fun setUp() {
        // Set before the activity is built, so any computation-scheduler work it starts runs on
        // clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // P1 is the model whose light log is just "no device found" and whose keyboard dialog has
        // no btn_qty.
        ShadowBuild.setModel("P1")
        // the device's default alarm tone, and a ring volume it can be heard at
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(60_000, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        activity = Robolectric.buildActivity(HardwareDiagnoseActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = RxJavaPlugins.setComputationSchedulerHandler(null)

    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun row(id: Int): View = activity.findViewById(id)
    private fun status(id: Int) = row(id).findViewById<TextView>(R.id.tv_status).text.toString()
    private fun latest(): Dialog = ShadowDialog.getLatestDialog()

    /** Answers the question shown last; gives its text. */
    private fun answer(yes: Boolean): String {
        // Idles first so the question is showing. Idles again after the click so the app handles
        // the answer, which may open the next item's dialog.
        idle()
        val ask = latest() as AlertDialog
        ask.getButton(if (yes) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        return shadowOf(ask).message.toString()
    }

    private fun start(vararg rows: Int) {
        activity.tickOnlyAndStart(*rows)
        // Idling runs the work that starting posted before the test looks at dialogs or statuses.
        idle()
    }

    private fun found(address: String, name: String, rssi: Int) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        // The platform sends EXTRA_RSSI as a short, so it is put as one here.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort()))
        idle()
        // Moving the clock 5 s ends the scan's wait, and the idle that follows lets its result
        // reach the screen.
        clock.advanceTimeBy(5, TimeUnit.SECONDS)
        idle()
    }

    private fun addPresentationDisplay() =
        ShadowDisplayManager.addDisplay("w480dp-h272dp", Display.TYPE_EXTERNAL)

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun startRunsTheEightItemsInTurnAndUploadsTheirReports() {
        // A local server on a free port takes the report upload.
        val server = ChannelServer.start(0)
        ApiEnvironment.current = ApiEnvironment.Server(server.baseUrl())
        app.loginManager.signIn("T001")
        // Without this display, the dual-screen item would fail, as
        // dualScreenWithoutASecondDisplayFails shows.
        addPresentationDisplay()
        start(R.id.layout_dualscreen, R.id.layout_touch_screen, R.id.layout_bluetooth, R.id.layout_sound,
            R.id.layout_brightness, R.id.layout_defective_pixel, R.id.layout_light, R.id.layout_keyboard)

        // The dual-screen item opens both a MainScreenDialog and a presentation, so it is found by
        // type. Dismissing it brings up its question.
        ShadowDialog.getShownDialogs().filterIsInstance<MainScreenDialog>().single().dismiss()
        assertEquals("副屏显示正常吗?", answer(true))
        assertTrue(latest() is TouchScreenDialog)
        // Each item's dialog is dismissed, then its question appears, and answer(true) marks the
        // item passed.
        latest().dismiss()
        assertEquals("触摸屏正常吗?", answer(true))
        // The Bluetooth item asks nothing here: announcing a device and moving the clock ends its
        // scan, and the sound dialog follows.
        found("00:11:22:33:44:55", "Printer", -42)
        assertTrue(latest() is SoundTestDialog)
        latest().dismiss()
        assertEquals("正常吗?", answer(true))
        assertTrue(latest() is BrightnessDialog)
        latest().dismiss()
        // This is the only "no" answer, so brightness is the only row with 失败 below, and the final
        // result is 失败 as well.
        assertEquals("亮度正常吗?", answer(false))
        // The defective-pixel item shows five colours in turn. Each click on the content moves to
        // the next colour, and after the fifth click its question appears.
        repeat(5) { latest().findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick() }
        assertEquals("屏幕显示正常吗?", answer(true))
        // The light item asks nothing: with model P1 it finds no device and still passes, and the
        // keyboard dialog follows.
        assertTrue(latest() is KeyboardDiagnoseDialog)
        // The keyboard item passes through its positive button, without a question.
        latest().findViewById<Button>(R.id.btn_positive).performClick()
        idle()

        listOf(R.id.layout_dualscreen, R.id.layout_touch_screen, R.id.layout_bluetooth, R.id.layout_sound,
            R.id.layout_defective_pixel, R.id.layout_light, R.id.layout_keyboard).forEach { assertEquals("通过", status(it)) }
        assertEquals("失败", status(R.id.layout_brightness))
        // The light row shows "no device", the note in the Report that LightDiagnose gives when
        // nothing is found.
        assertEquals("no device", row(R.id.layout_light).findViewById<LabelAndContentView>(R.id.layout_extra).content.toString())
        assertEquals("失败", activity.findViewById<TextView>(R.id.tv_final_result).text.toString())

        // the app logs each request's body (OkHttp's logging interceptor)
        val sent = mutableListOf<String>()
        // This handler collects each line logged to the okhttp3.OkHttpClient java.util.logging
        // logger, which is where the request bodies are written.
        val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient")
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { sent += record.message }
            override fun flush() = Unit
            override fun close() = Unit
        }
        okHttpLog.addHandler(handler)
        activity.findViewById<Button>(R.id.btn_send).performClick()
        // The upload completes asynchronously, so the test polls for up to 10 s, idling the main
        // looper every 10 ms, until the toast 发送成功 shows.
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() != "发送成功" && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        server.stop()
        okHttpLog.removeHandler(handler)
        // Exactly one logged line carries the "tests" key, and that line is the report body.
        val body = sent.single { it.contains("\"tests\"") }
        listOf("dualscreen.DualscreenDiagnose", "touch.TouchScreenDiagnose", "bluetooth.BluetoothDiagnose",
            "sound.SoundDiagnose", "brightness.BrightnessDiagnose", "defectivepixel.DefectivePixelDiagnose",
            "light.LightDiagnose", "keyboard.KeyboardDiagnose").forEach {
            // Each report is written with its class name in a "class" field, so all eight item
            // reports must appear.
            assertTrue(it, body.contains("\"class\":\"me.raid.hardwarediagnose.hardware.$it.Report\""))
        }
        // The device found during the scan goes into the report as its name mapped to the RSSI as
        // a string.
        assertTrue(body.contains("\"devices\":{\"Printer\":\"-42\"}"))
    }

    @Test
    fun bluetoothRowClickScansAndUpdateScansAgain() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter starts off but has a known address: clicking the row has to switch it on and
        // start discovery.
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF")
        shadowOf(adapter).setEnabled(false)
        row(R.id.layout_bluetooth).performClick()
        idle()
        assertTrue(adapter.isEnabled && adapter.isDiscovering)
        found("00:11:22:33:44:55", "Printer", -42)
        // The 5 s that found() moved the clock ended the scan.
        assertFalse(adapter.isDiscovering)
        val log = latest().findViewById<TextView>(R.id.tv_log)
        assertTrue(log.text.contains("状态: On") && log.text.contains("MAC 地址: AA:BB:CC:DD:EE:FF"))
        assertTrue(log.text.endsWith("\nPrinter: -42"))
        // Update starts another scan, and the new device's line is appended to the same log view.
        latest().findViewById<Button>(R.id.btn_update).performClick()
        idle()
        found("00:11:22:33:44:66", "Scale", -70)
        assertTrue(log.text.endsWith("\nScale: -70"))
    }

    @Test
    fun bluetoothWithoutAnAdapterFailsAndItsRowSaysSo() {
        // With no adapter, the item fails and its report panel shows the reason.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        start(R.id.layout_bluetooth)
        assertEquals("失败", status(R.id.layout_bluetooth))
        val report = row(R.id.layout_bluetooth).findViewById<View>(R.id.layout_report)
        assertEquals(View.VISIBLE, report.visibility)
        assertEquals("没有蓝牙功能", report.findViewById<LabelAndContentView>(R.id.layout_extra).content.toString())
    }

    @Test
    @Config(shadows = [SwitchingOnBluetoothAdapter::class])
    fun bluetoothDiscoversOnceTheAdapterIsOn() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Under SwitchingOnBluetoothAdapter, enable() leaves the adapter turning on, so no
        // discovery starts yet.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        start(R.id.layout_bluetooth)
        assertFalse(adapter.isDiscovering)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // The test sends the state-change broadcast itself, and discovery starts only after it
        // arrives.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idle()
        assertTrue(adapter.isDiscovering)
    }

    @Test
    fun soundRowClickPlaysTheAlarmAndTheBarSetsItsVolume() {
        row(R.id.layout_sound).performClick()
        idle()
        val dialog = latest() as SoundTestDialog
        // The dialog plays the alarm tone through the one player that was created.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        val bar = dialog.findViewById<SeekBar>(R.id.sb_volume)
        // Calls the listener directly, as a user drag would with fromUser true. Progress 50 must
        // give half the ring stream's maximum, in integer division.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 50, true)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, audio.getStreamVolume(AudioManager.STREAM_RING))
        dialog.dismiss()
        // END is the player's state after release, so dismissing the dialog releases the player.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }

    @Test
    fun brightnessRowClickBarSetsTheWindowBrightness() {
        row(R.id.layout_brightness).performClick()
        idle()
        val dialog = latest() as BrightnessDialog
        val bar = dialog.findViewById<SeekBar>(R.id.sb_brightness)!!
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 42, true)
        // Progress 42 becomes window brightness 0.42, so the bar's value is read as a percentage.
        assertEquals(0.42f, dialog.window!!.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun defectivePixelRowClickShowsEachColourFullScreen() {
        row(R.id.layout_defective_pixel).performClick()
        idle()
        val dialog = latest()
        // The dialog hides the status bar, so each colour fills the whole screen.
        assertTrue(dialog.window!!.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        val colours = mutableListOf<Int>()
        // Each click moves to the next colour, and after the last one the dialog closes, which
        // ends the loop.
        while (dialog.isShowing) {
            val view = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            colours += (view.background as ColorDrawable).color
            view.performClick()
        }
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK), colours)
    }

    @Test
    fun lightRowClickRunsWithTheChosenIntervalAndCount() {
        row(R.id.layout_light).performClick()
        idle()
        val view = latest()
        // Index 0 picks the first interval and count each spinner offers. The idle lets the
        // selection listeners run.
        view.findViewById<Spinner>(R.id.sp_interval).setSelection(0)
        view.findViewById<Spinner>(R.id.sp_count).setSelection(0)
        idle()
        val button = view.findViewById<Button>(R.id.btn_start)
        button.performClick()
        idle()
        // With no light device on model P1, the run ends at once and the button returns to its
        // start text 开始.
        assertEquals("开始", button.text.toString())
        assertTrue(view.findViewById<TextView>(R.id.tv_log).text.contains("no device found"))
    }

    @Test
    fun lightRunStartedBeforeARotationLeavesTheOldViewAlone() {
        val thread = Thread.currentThread()
        val before = thread.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        // Collects any error from a run that outlives its view, so the test can require none; the
        // previous handler is put back afterwards.
        thread.setUncaughtExceptionHandler { _, e -> crashes += e } // where the app's Rx error handler sends them
        val controller = Robolectric.buildActivity(HardwareDiagnoseActivity::class.java).setup()
        activity = controller.get()
        row(R.id.layout_light).performClick()
        idle()
        latest().findViewById<Button>(R.id.btn_start).performClick()
        // Rotation rebuilds the activity and its views while the light run started from the old
        // dialog goes on.
        controller.recreate()
        idle()
        thread.uncaughtExceptionHandler = before
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun lightIsPickedByModelAndNoneFoundStillPasses() {
        // Each model has its own light path, and the log line names the path it tried. P1 tries
        // none.
        mapOf("LB10" to "no device found, tried /twinkling_light",
            "S21" to "no device found, tried /sys/class/gpio/gpio56/data",
            "P1" to "no device found").forEach { (model, line) ->
            ShadowBuild.setModel(model)
            val light = LightDiagnose(LightDiagnose.Config.Builder().build())
            // Subscribed before diagnose() so the progress line is captured; test() records each
            // value.
            val lines = light.observeProgress().map { it.logLine }.test()
            // blockingGet waits for the result on this thread, and Report(true, …) shows that an
            // item with no device still passes.
            val report = light.diagnose().blockingGet()
            lines.assertValues(line)
            assertEquals(LightDiagnose.Report(true, emptyList(), "no device"), report)
        }
    }

    @Test
    fun keyboardMirrorsKeysOnTheModelsKeyboard() {
        // On model A7, the dialog has a btn_qty key that F1 mirrors while it is held. On P1 that
        // key is absent, and A lights btn_a.
        ShadowBuild.setModel("A7")
        row(R.id.layout_keyboard).performClick()
        idle()
        var dialog = latest()
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1))
        assertTrue(dialog.findViewById<Button>(R.id.btn_qty).isPressed)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1))
        assertFalse(dialog.findViewById<Button>(R.id.btn_qty).isPressed)
        val key = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F1)
        // The log needs one line for the press (按下) and one for the release (松开) of the same key;
        // the newline after the last line is optional.
        assertTrue(Regex(".*按下 $key\n.*松开 $key\n?").matches(dialog.findViewById<TextView>(R.id.tv_log).text))
        dialog.findViewById<Button>(R.id.btn_negative).performClick()

        ShadowBuild.setModel("P1")
        row(R.id.layout_keyboard).performClick()
        idle()
        dialog = latest()
        assertEquals(null, dialog.findViewById<View>(R.id.btn_qty))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertTrue(dialog.findViewById<Button>(R.id.btn_a).isPressed)
    }

    @Test
    fun dualScreenShowsThePresentationOnTheSecondDisplay() {
        val id = addPresentationDisplay()
        row(R.id.layout_dualscreen).performClick()
        idle()
        val presentation = ShadowDialog.getShownDialogs().filterIsInstance<Presentation>().single()
        assertEquals(id, presentation.display.displayId)
        val main = ShadowDialog.getShownDialogs().filterIsInstance<MainScreenDialog>().single()
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_screen_control_on).visibility)
        // Dismissing the main-screen dialog also closes the presentation on the second display.
        main.dismiss()
        assertFalse(presentation.isShowing)
    }

    @Test
    fun dualScreenWithoutASecondDisplayFails() {
        start(R.id.layout_dualscreen)
        assertEquals("失败", status(R.id.layout_dualscreen))
        // With no external display, the item fails and its sub-screen field gives the reason.
        assertEquals("no display found",
            row(R.id.layout_dualscreen).findViewById<LabelAndContentView>(R.id.layout_sub_screen).content.toString())
    }

    @Test
    fun touchDrawsTheStrokesOnTheFullScreenCanvas() {
        row(R.id.layout_touch_screen).performClick()
        idle()
        val dialog = latest() as TouchScreenDialog
        val fabric = dialog.findViewById<FabricView>(R.id.fabric)
        // A down event then a move event draw one stroke.
        touch(fabric, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(fabric, MotionEvent.ACTION_MOVE, 100f, 100f)
        // Drawing onto a bitmap canvas lets the shadow canvas record the paths FabricView paints:
        // one path, in blue.
        val canvas = Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
        fabric.draw(canvas)
        assertEquals(1, shadowOf(canvas).pathPaintHistoryCount)
        assertEquals(Color.BLUE, shadowOf(canvas).getDrawnPathPaint(0).color)
    }
}
