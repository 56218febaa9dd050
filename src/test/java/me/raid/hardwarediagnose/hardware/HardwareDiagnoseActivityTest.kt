/*
 * Drives HardwareDiagnoseActivity under Robolectric from ticking rows through running them, the
 * verdict, sending the report and leaving. Every test gets a fresh local ChannelServer as the API,
 * an NtpResponder as the time source, a signed-in tester "T001", a faked connected Wi-Fi and a
 * disconnected mobile network, and a freshly built activity. setUp sets the server, the NTP host
 * property, the model and the serial before it builds the activity. Tests tick rows with
 * tickOnlyAndStart, answer the dialogs each item opens, and poll with waitUntil until the title
 * flipper shows the wanted child: 0 for ticking, 1 while running, 2 for the verdict.
 */
package me.raid.hardwarediagnose.hardware

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import channelserver.ChannelServer
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.api.ApiEnvironment
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfoDiagnoseDialog
import me.raid.hardwarediagnose.hardware.deviceinfo.SystemPropertyModifyDialog
import me.raid.hardwarediagnose.hardware.memory.MemoryDialog
import me.raid.hardwarediagnose.util.DataSize
import me.raid.hardwarediagnose.util.SystemProps
import me.raid.hardwarediagnose.widget.LabelAndContentView
import ntp.NtpResponder
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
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
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress

/** Ticks exactly the rows given (the others unticked), presses Start. */
internal fun HardwareDiagnoseActivity.tickOnlyAndStart(vararg rows: Int) {
    // Lists all twelve item rows, so any row not named in `rows` ends up unticked.
    listOf(R.id.layout_time, R.id.layout_memory, R.id.layout_device, R.id.layout_dualscreen, R.id.layout_keyboard,
        R.id.layout_touch_screen, R.id.layout_network, R.id.layout_bluetooth, R.id.layout_sound,
        R.id.layout_brightness, R.id.layout_defective_pixel, R.id.layout_light).forEach {
        val cb = findViewById<View>(it).findViewById<CheckBox>(R.id.cb)
        // Clicks only when the current state differs from the wanted one, so the checkbox goes
        // through its click handling instead of being set directly.
        if (cb.isChecked != it in rows) cb.performClick()
    }
    findViewById<Button>(R.id.btn_start).performClick()
}

@RunWith(RobolectricTestRunner::class)
class HardwareDiagnoseActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var server: ChannelServer
    private lateinit var ntp: NtpResponder
    private lateinit var activity: HardwareDiagnoseActivity

    @Before
    fun setUp() {
        // The server and the API environment must be in place before the activity is built,
        // because its calls go to ApiEnvironment.current.
        server = ChannelServer.start(0)
        ApiEnvironment.current = ApiEnvironment.Server(server.baseUrl())
        ntp = NtpResponder.start(0)
        // The NtpResponder's address becomes the NTP host that the time item and the time dialog
        // sync against.
        System.setProperty("truetime.ntpHost", ntp.address())
        ShadowBuild.setModel("A7")
        setSerial("A7SERIAL01")
        // The tester id sent with the report; sendUploadsTheReportThenGoesBackToTicking looks for
        // it on the server.
        app.loginManager.signIn("T001")
        activity = Robolectric.buildActivity(HardwareDiagnoseActivity::class.java).setup().get()
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Wi-Fi is connected and mobile is not; networkReportsEachTypeAndTheWifiDetails expects
        // exactly these states.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true))
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false))
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setSSID("shop")
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"))
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)
    }

    // Build.SERIAL, which the app reads (ShadowBuild.setSerial sets Build.getSerial() only)
    private fun setSerial(serial: String) = ReflectionHelpers.setStaticField(Build::class.java, "SERIAL", serial)

    /**
     * Both network types are available (the `true` argument), and `connected` sets the detailed
     * state and the state together.
     */
    private fun network(type: Int, name: String, connected: Boolean) = ShadowNetworkInfo.newInstance(
        if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
        if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
    ).also {
        // the shadow leaves the type's name unset; a device's NetworkInfo always has it
        NetworkInfo::class.java.getDeclaredField("mTypeName").apply { isAccessible = true }.set(it, name)
    }

    @After
    fun tearDown() {
        // Stops both local servers and clears the NTP host, so no port or property leaks into the
        // next test.
        server.stop()
        ntp.stop()
        System.clearProperty("truetime.ntpHost")
    }

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper on each pass so work posted
     * by background threads reaches the UI before the condition is checked. The assertion fails
     * the test with `what` in its message once the deadline has passed.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun row(id: Int): View = activity.findViewById(id)
    /**
     * Reads the tv_status text of one item row; an empty string means the row has no status yet.
     */
    private fun status(id: Int) = row(id).findViewById<TextView>(R.id.tv_status).text.toString()
    private fun content(parent: View, id: Int) = parent.findViewById<LabelAndContentView>(id).content.toString()
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()
    /**
     * False when no dialog has been shown yet, when the latest dialog is another type, or when it
     * has been closed.
     */
    private fun shown(type: Class<*>) = latestDialog()?.let { type.isInstance(it) && it.isShowing } == true

    private fun start(vararg rows: Int) = activity.tickOnlyAndStart(*rows)

    /**
     * The overall pass or fail text that the verdict screen shows.
     */
    private val finalResult get() = activity.findViewById<TextView>(R.id.tv_final_result).text.toString()
    /**
     * 0 for ticking, 1 while items run, 2 for the verdict, as the tests below assert.
     */
    private val titleChild get() = activity.findViewById<ViewFlipper>(R.id.flipper_title).displayedChild

    /**
     * Network is the only item that finishes with no dialog to answer, so it is the quickest way
     * to reach a verdict before a send.
     */
    private fun runNetworkOnly() {
        start(R.id.layout_network)
        waitUntil("verdict") { titleChild == 2 }
    }

    @Test
    fun startRunsTheTickedItemsInTurnAndShowsTheVerdict() {
        // Items run in list order: memory's dialog must be answered before the device info dialog
        // opens.
        start(R.id.layout_memory, R.id.layout_device)
        // Start switches the title to the running child at once.
        assertEquals(1, titleChild)
        // While memory runs, the unticked time row shows "未测试" and the not-yet-run device row
        // still has an empty status.
        assertEquals("未测试", status(R.id.layout_time))
        waitUntil("memory dialog") { shown(MemoryDialog::class.java) }
        assertEquals("测试中", status(R.id.layout_memory))
        assertEquals("", status(R.id.layout_device))
        val memory = latestDialog()!!
        // Works out the expected total from the same MemTotal line of /proc/meminfo, converted to
        // megabytes with DataSize.
        val total = File("/proc/meminfo").readLines().first { it.startsWith("MemTotal:") }.substringAfter(':').trim()
        assertEquals(DataSize.parse(total).toMegaBytes().toString(), memory.findViewById<TextView>(R.id.tv_total_mem).text)
        // The positive button passes the memory item, which moves the run on to the device item.
        memory.findViewById<Button>(R.id.btn_positive).performClick()

        waitUntil("device info dialog") { shown(DeviceInfoDiagnoseDialog::class.java) }
        assertEquals("通过", status(R.id.layout_memory))
        val device = latestDialog()!!
        // Gives the dialog window focus; after that the test waits until the positive button is
        // enabled before it reads the results.
        device.onWindowFocusChanged(true)
        waitUntil("checks") { device.findViewById<Button>(R.id.btn_positive).isEnabled }
        assertEquals("A7", device.findViewById<LabelAndContentView>(R.id.layout_model).content.toString())
        device.findViewById<Button>(R.id.btn_positive).performClick()

        waitUntil("verdict") { titleChild == 2 }
        assertEquals("通过", status(R.id.layout_device))
        assertEquals("通过", finalResult)
        // Once the verdict is shown, the rows that ran have their checkboxes hidden.
        assertEquals(View.GONE, row(R.id.layout_memory).findViewById<View>(R.id.cb).visibility)
    }

    @Test
    fun failedItemOrNoItemMakesTheRunFail() {
        // A run with nothing ticked still reaches a verdict, and that verdict is "失败".
        start()
        waitUntil("verdict of no items") { titleChild == 2 }
        assertEquals("失败", finalResult)
        // A fresh activity starts the second part from the ticking screen.
        activity = Robolectric.buildActivity(HardwareDiagnoseActivity::class.java).setup().get()
        start(R.id.layout_memory)
        waitUntil("memory dialog") { shown(MemoryDialog::class.java) }
        // The negative button fails the memory item, and that one failure fails the whole run.
        latestDialog()!!.findViewById<Button>(R.id.btn_negative).performClick()
        waitUntil("verdict") { titleChild == 2 }
        assertEquals("失败", status(R.id.layout_memory))
        assertEquals("失败", finalResult)
    }

    @Test
    fun sendUploadsTheReportThenGoesBackToTicking() {
        runNetworkOnly()
        activity.findViewById<Button>(R.id.btn_send).performClick()
        // The success toast is the signal that the upload has finished.
        waitUntil("sent") { ShadowToast.getTextOfLatestToast() == "发送成功" }
        // After a successful send the screen goes back to ticking, with statuses cleared and
        // checkboxes visible again.
        assertEquals(0, titleChild)
        assertEquals("", status(R.id.layout_network))
        assertEquals(View.VISIBLE, row(R.id.layout_network).findViewById<View>(R.id.cb).visibility)
        // the server now knows the SN, uploaded by this tester
        val answer = post("api/device/check-sn", """{"sn":"A7SERIAL01"}""")
        assertTrue(answer, answer.contains("\"user\":\"T001\""))
    }

    @Test
    fun sendForAShippedDeviceAsksFirst() {
        // The vendor SN property is set before the run, so the report carries "P1A0001".
        SystemProps.setProperty("persist.sys.sn", "P1A0001")
        // Gives that SN an order record with status 1 on the server before the send.
        post("api/device/update-order", """{"sn":"P1A0001","deliveryNumber":"SF1000000001","status":1}""")
        runNetworkOnly()
        activity.findViewById<Button>(R.id.btn_send).performClick()
        // Sending then asks for confirmation in an AlertDialog instead of uploading at once.
        waitUntil("asked") { ShadowDialog.getLatestDialog() is AlertDialog }
        val ask = latestDialog() as AlertDialog
        assertEquals("该设备已经存在出库记录", shadowOf(ask).message)
        // Confirming with the positive button goes on with the upload.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("sent") { ShadowToast.getTextOfLatestToast() == "发送成功" }
    }

    @Test
    fun sendRefusedShowsTheServersCodeAndText() {
        // A blank serial, so the upload lacks the serial the server needs.
        setSerial(" ")
        runNetworkOnly()
        activity.findViewById<Button>(R.id.btn_send).performClick()
        // Confirms the dialog that opens on send, so the upload is attempted.
        waitUntil("asked") { ShadowDialog.getLatestDialog() is AlertDialog }
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("refused") { ShadowToast.getTextOfLatestToast()?.startsWith("发送失败, ") == true }
        // The failure toast carries the server's code and ends with its text.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": 需要 tests 与带 serial 的 deviceInfo"))
        // After a refused send the verdict stays on screen, so the report can still be sent.
        assertEquals(2, titleChild)
    }

    @Test
    fun aRunEndingInAnErrorGivesTickingAndStartBack() {
        // no alarm tone to open here (no media for it), so the sound item errs
        start(R.id.layout_sound)
        // An item that errs shows a status starting with "错误" instead of a verdict.
        waitUntil("error") { status(R.id.layout_sound).startsWith("错误") }
        // An error ends the run back on the ticking screen with the row's checkbox visible, so the
        // item can be run again.
        assertEquals(0, titleChild)
        assertEquals(View.VISIBLE, row(R.id.layout_sound).findViewById<View>(R.id.cb).visibility)
    }

    @Test
    fun afterASendTheNextRunShowsTheBluetoothReport() {
        // Bluetooth is reported as unsupported, which still lets the item reach a verdict with no
        // dialog.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        start(R.id.layout_bluetooth)
        waitUntil("verdict") { titleChild == 2 }
        activity.findViewById<Button>(R.id.btn_send).performClick()
        // Waits for the return to ticking as the sign that the send has completed.
        waitUntil("sent") { titleChild == 0 }
        start(R.id.layout_bluetooth)
        waitUntil("verdict") { titleChild == 2 }
        // On the second run the Bluetooth row's report section is visible.
        assertEquals(View.VISIBLE, row(R.id.layout_bluetooth).findViewById<View>(R.id.layout_report).visibility)
    }

    @Test
    fun backWithAnUnsentReportAsksToDiscard() {
        runNetworkOnly()
        // Pressing back while a report is unsent opens a dialog at once instead of leaving.
        activity.onBackPressed()
        val ask = latestDialog() as AlertDialog
        assertEquals("还有未发送的报告", shadowOf(ask).message)
        // The positive button is the one labelled "取消"; pressing it keeps the activity open.
        assertEquals("取消", ask.getButton(AlertDialog.BUTTON_POSITIVE).text)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun timeComparesWithNetworkTimeAndTheRowClickSyncsAgain() {
        start(R.id.layout_time)
        waitUntil("verdict") { titleChild == 2 }
        assertEquals("通过", status(R.id.layout_time))
        // The remote time is shown in a date form starting with yyyy/MM/dd.
        assertTrue(content(row(R.id.layout_time), R.id.layout_remote_time).matches(Regex("\\d{4}/\\d\\d/\\d\\d .*")))

        row(R.id.layout_time).performClick()
        // Clicking the time row opens a dialog that syncs again and writes the network time into
        // tv_network_time.
        waitUntil("fragment") { latestDialog()?.findViewById<TextView>(R.id.tv_network_time)?.text?.isNotEmpty() == true }
        val view = latestDialog()!!
        // Cleared and the NTP server stopped, so the next non-empty text can only come from the
        // new sync, which must fail.
        view.findViewById<TextView>(R.id.tv_network_time).text = ""
        ntp.stop()
        view.findViewById<Button>(R.id.btn_update).performClick()
        waitUntil("synced again") { view.findViewById<TextView>(R.id.tv_network_time).text.isNotEmpty() }
        // A failed sync writes the exception text in place of a time.
        assertTrue(view.findViewById<TextView>(R.id.tv_network_time).text.contains("Exception"))
    }

    @Test
    fun networkReportsEachTypeAndTheWifiDetails() {
        start(R.id.layout_network)
        waitUntil("verdict") { titleChild == 2 }
        assertEquals("通过", status(R.id.layout_network))
        val extra = content(row(R.id.layout_network), R.id.layout_extra)
        // Each network type appears as its own map: Wi-Fi with its connection details and SSID,
        // and mobile as available but not connected.
        assertTrue(extra, extra.contains("WIFI: {Available=true, Connected=true, Roaming=false") && extra.contains("SSID=\"shop\"") &&
            extra.contains("MOBILE: {Available=true, Connected=false, Roaming=false}"))

        // Clicking the network row opens a log with the Wi-Fi state and the faked IP address.
        row(R.id.layout_network).performClick()
        waitUntil("fragment") { latestDialog()?.findViewById<TextView>(R.id.tv_log)?.text?.isNotEmpty() == true }
        val text = latestDialog()!!.findViewById<TextView>(R.id.tv_log).text.toString()
        assertTrue(text, text.contains("WIFI:") && text.contains("连接状态: true") && text.contains("IP 地址: 192.168.1.23"))
    }

    @Test
    fun memoryRowClickShowsTheFigures() {
        // The memory row can be clicked with no run first; the log must start with the total from
        // /proc/meminfo and then the available memory.
        row(R.id.layout_memory).performClick()
        waitUntil("fragment") { latestDialog()?.findViewById<TextView>(R.id.tv_log)?.text?.isNotEmpty() == true }
        val total = File("/proc/meminfo").readLines().first { it.startsWith("MemTotal:") }.substringAfter(':').trim()
        assertTrue(latestDialog()!!.findViewById<TextView>(R.id.tv_log).text.startsWith("总内存: ${DataSize.parse(total).toMegaBytes()}\n可用内存: "))
    }

    @Test
    fun deviceInfoChecksByModelAndThePencilEditsTheVendorSerial() {
        // Model P1 with vendor SN P1A0009 and build 150, which meets the server's P1 rule (build
        // 100), so every device check passes at first.
        ShadowBuild.setModel("P1")
        ShadowSystemProperties.override("persist.sys.sn", "P1A0009")
        ShadowSystemProperties.override("persist.sys.model", "P1")
        ShadowSystemProperties.override("ro.build.version.incremental", "150")
        start(R.id.layout_device)
        waitUntil("device info dialog") { shown(DeviceInfoDiagnoseDialog::class.java) }
        val device = latestDialog()!!
        device.onWindowFocusChanged(true)
        waitUntil("checks pass") { device.findViewById<Button>(R.id.btn_positive).isEnabled }

        // The pencil next to the vendor SN opens a SystemPropertyModifyDialog.
        device.findViewById<View>(R.id.iv_sabao_sn_modify).performClick()
        val modify = latestDialog() as SystemPropertyModifyDialog
        // A lowercase SN is entered, which the vendor serial check rejects.
        editTextOf(modify.window!!.decorView)!!.setText("p1a0009")
        modify.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button writes the new value into persist.sys.sn.
        waitUntil("set") { SystemProps.getProperty("persist.sys.sn") == "p1a0009" }
        // Focus is given again, and the checks that follow now fail on the lowercase SN.
        device.onWindowFocusChanged(true)
        waitUntil("sn check fails") { device.findViewById<LabelAndContentView>(R.id.layout_sabao_sn).error?.toString() == "包含小写字母" }
        // With a failing check the positive button stays disabled, so the item can only be failed.
        assertFalse(device.findViewById<Button>(R.id.btn_positive).isEnabled)
        device.findViewById<Button>(R.id.btn_negative).performClick()
        waitUntil("verdict") { titleChild == 2 }
        assertEquals("失败", status(R.id.layout_device))

        row(R.id.layout_device).performClick()
        waitUntil("fragment") { latestDialog()?.findViewById<TextView>(R.id.tv_log)?.text?.isNotEmpty() == true }
        // The row's log shows the edited SN as it now stands, "p1a0009".
        assertTrue(latestDialog()!!.findViewById<TextView>(R.id.tv_log).text.contains("ACME_SN: p1a0009"))
    }

    /**
     * Searches depth first: returns the view itself if it is an EditText, otherwise the first
     * EditText found among its children in order, or null if none is found.
     */
    private fun editTextOf(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).mapNotNull { editTextOf(group.getChildAt(it)) }.firstOrNull() }

    /**
     * POSTs the JSON body to a path on the local server with a blocking call and returns the body
     * as text; the !! throws if the response has no body.
     */
    private fun post(path: String, json: String): String = OkHttpClient().newCall(
        Request.Builder().url(server.baseUrl() + path)
            .post(RequestBody.create(MediaType.parse("application/json"), json)).build()
    ).execute().body()!!.string()
}
