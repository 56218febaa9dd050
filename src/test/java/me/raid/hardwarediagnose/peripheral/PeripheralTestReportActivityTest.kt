/*
 * Checks PeripheralTestReportActivity, and the upload it builds from a stored run, against a
 * ChannelServer that ApiEnvironment is pointed at. storeRun writes a keyboard run with
 * PeripheralTestLog as the test fragments store it, report opens the activity for that key, and
 * send goes through the send dialog. Rx io runs on the calling thread, so an upload ends within
 * idle. Build.SERIAL is set to a known value for each test and restored afterwards.
 */
package me.raid.hardwarediagnose.peripheral

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import channelserver.ChannelServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.api.ApiEnvironment
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class PeripheralTestReportActivityTest {
    /**
     * Port 0 lets the system pick a free port; requests go to baseUrl.
     */
    private val server = ChannelServer.start(0)
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("PERIPHERAL_TEST", Context.MODE_PRIVATE)
    /**
     * Fixed base time in milliseconds from which every result time is derived.
     */
    private val start = 1_700_000_000_000L
    /**
     * Read before setUp changes it, so tearDown can restore it.
     */
    private val buildSerial = Build.SERIAL

    /** A keyboard run of batch B-9 stored as the test fragments store it: [results] 30 s apart. */
    private fun storeRun(vararg results: Boolean) {
        val log = PeripheralTestLog("键盘", "B-9", 104)
        results.forEachIndexed { i, passed -> log.addResult((start + i * 30_000L).toString(), passed) }
        prefs.edit().putString("KeyboardFragment", log.toJson()).commit()
    }

    private fun report() = Robolectric.buildActivity(PeripheralTestReportActivity::class.java,
        Intent().putExtra("DATA", "KeyboardFragment")).setup().get()

    private fun serial(serial: String) = ReflectionHelpers.setStaticField(Build::class.java, "SERIAL", serial)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun PeripheralTestReportActivity.value(row: Int) = findViewById<View>(row).findViewById<TextView>(R.id.value).text.toString()
    private fun PeripheralTestReportActivity.sendDialog() = supportFragmentManager.findFragmentByTag("SendReportDialogFragment") as DialogFragment?

    /** Taps Send and confirms [userId]; the send dialog's view as it was right after the tap. */
    private fun PeripheralTestReportActivity.send(userId: String): View {
        findViewById<View>(R.id.activity_peripheral_test_report_tv_send).performClick()
        idle()
        val view = sendDialog()!!.view!!
        view.findViewById<EditText>(R.id.et_user_id).setText(userId)
        view.findViewById<View>(R.id.layout_two_confirm_button_positive).performClick()
        return view
    }

    @Before
    fun setUp() {
        ApiEnvironment.current = ApiEnvironment.Server(server.baseUrl())
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        serial("SN-P-1")
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        server.stop()
        serial(buildSerial)
    }

    @Test
    fun reportShowsTheRunsCountsAndItsLogWithFailuresInRed() {
        storeRun(true, false, true, true)
        val activity = report()
        assertEquals("键盘", activity.value(R.id.elements_species))
        assertEquals("B-9", activity.value(R.id.batch_number))
        assertEquals("4", activity.value(R.id.testing_amount))
        assertEquals("90", activity.value(R.id.testing_duration))
        assertEquals("3", activity.value(R.id.num_success))
        assertEquals("1", activity.value(R.id.num_failed))
        val log = activity.findViewById<TextView>(R.id.log_details).text as Spanned
        val failure = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start + 30_000L) + " 失败"
        assertEquals(4, log.toString().trim().lines().size)
        val red = log.getSpans(0, log.length, ForegroundColorSpan::class.java).single()
        assertEquals(Color.RED, red.foregroundColor)
        assertEquals(failure, log.subSequence(log.getSpanStart(red), log.getSpanEnd(red)).toString())
    }

    @Test
    fun uploadPassesWhenSuccessesOutnumberFailures() {
        storeRun(true, false, true)
        var upload = JSONObject(PeripheralTestLog.TestResultReporter("KeyboardFragment").toString())
        val test = upload.getJSONArray("tests").getJSONObject(0)
        assertEquals(1, test.getInt("testResult"))
        assertEquals(3, test.getInt("testNumber"))
        assertEquals(2, test.getInt("testQualifiedNumber"))
        assertEquals(start + 60_000L, test.getLong("testEndTime"))
        assertEquals(104, test.getJSONArray("testInfo").getJSONObject(0).getInt("testProject"))
        assertEquals("SN-P-1", upload.getJSONObject("deviceInfo").getString("serial"))

        storeRun(true, false)
        upload = JSONObject(PeripheralTestLog.TestResultReporter("KeyboardFragment").toString())
        assertEquals(0, upload.getJSONArray("tests").getJSONObject(0).getInt("testResult"))
    }

    @Test
    fun sendUploadsTheReportUnderTheUserId() {
        storeRun(true)
        val activity = report()
        val view = activity.send("T-42")
        // Right after the tap, before idle, the dialog shows progress and hides its message.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.dialog_send_report_pb_progress).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.dialog_send_report_tv_message).visibility)
        idle()
        assertEquals("成功", ShadowToast.getTextOfLatestToast())
        // On success the dialog is dismissed and the user ID is kept in the preferences.
        assertNull(activity.sendDialog())
        assertEquals("T-42", prefs.getString("USER_ID", null))

        // the server now holds the SN's report, uploaded by T-42
        val checkSn = Request.Builder().url(server.baseUrl() + "api/device/check-sn")
            .post(RequestBody.create(MediaType.get("application/json"), "{\"sn\":\"SN-P-1\"}")).build()
        // Asks the server directly whether the serial's report is stored under T-42.
        val answer = JSONObject(OkHttpClient().newCall(checkSn).execute().body()!!.string())
        assertEquals("T-42", answer.getJSONObject("info").getString("user"))
    }

    @Test
    fun sendRefusesAnEmptyUserId() {
        storeRun(true)
        val activity = report()
        activity.send("")
        idle()
        assertEquals("用户ID不能为空", ShadowToast.getTextOfLatestToast())
        // The empty ID is refused locally and the dialog stays open.
        assertTrue(activity.sendDialog()!!.isAdded)
    }

    @Test
    fun sendToastsTheServersRefusalOrTheHttpError() {
        storeRun(true)
        // With an empty serial, the server's refusal code is appended to the toast.
        serial("")
        val activity = report()
        activity.send("T-42")
        idle()
        assertEquals("失败10010001", ShadowToast.getTextOfLatestToast())

        // A base URL under a path the server does not serve gives a 404, whose reason phrase is
        // toasted, and the dialog is closed.
        ApiEnvironment.current = ApiEnvironment.Server(server.baseUrl() + "nowhere/")
        activity.send("T-42")
        idle()
        assertEquals("Not Found", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.sendDialog()?.isAdded ?: false)
    }
}
