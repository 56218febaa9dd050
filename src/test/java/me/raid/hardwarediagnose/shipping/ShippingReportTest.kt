/*
 * Runs the shipping report screens under Robolectric against a ChannelServer started for each
 * test, with io work on the calling thread and tester T001 signed in. Orders and check records are
 * seeded by posting straight to the server. The test then starts the activity, fills in the fields
 * and clicks buttons, draining the main looper after each step. Assertions cover the counts shown,
 * the order detail, the warnings shown before sending, and the sorted order list.
 */
package me.raid.hardwarediagnose.shipping

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import channelserver.ChannelServer
import com.squareup.moshi.Types
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.api.ApiEnvironment
import me.raid.hardwarediagnose.widget.LabelAndContentView
import me.raid.hardwarediagnose.widget.LabelAndEditableView
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ShippingReportTest {
    /**
     * The getter reads the application on each use instead of keeping one instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var server: ChannelServer

    @Before
    fun setUp() {
        // A trampoline runs io work on the subscribing thread, so each request completes within
        // the click; its main-thread callbacks still wait for idle().
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        server = ChannelServer.start(0)
        // Every API call the app makes goes to this test's server.
        ApiEnvironment.current = ApiEnvironment.Server(server.baseUrl())
        app.loginManager.signIn("T001")
    }

    @After
    fun tearDown() {
        server.stop()
        // Clearing the handler gives later tests the default io scheduler back.
        RxJavaPlugins.setIoSchedulerHandler(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A POST straight to the server, as another device's upload would be. */
    private fun post(path: String, json: String) = OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "api/device/" + path)
        .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close()

    /**
     * test is a single JSON object; its title decides which check the result counts toward, as the
     * warning test shows. The tester is fixed as Q1.
     */
    private fun upload(sn: String, test: String) =
        post("upload", """{"testerID":"Q1","tests":[$test],"deviceInfo":{"serial":"$sn"}}""")

    /**
     * The brand, industry and isMT sent here are what the detail page prints in its installed-apk
     * line.
     */
    private fun install(sn: String) = post("add-install-record", """{"sn":"$sn","model":"P1","brand":"b","industry":1,"isMT":0}""")

    private fun start() = Robolectric.buildActivity(ShippingReportActivity::class.java).setup().get().also { idle() }

    private fun ShippingReportActivity.text(id: Int) = findViewById<LabelAndContentView>(id).content.toString()

    private fun ShippingReportActivity.confirm(sn: String, trackingNumber: String) {
        findViewById<LabelAndEditableView>(R.id.layout_sabao_sn_input).content = sn
        findViewById<LabelAndEditableView>(R.id.layout_tracking_number_input).content = trackingNumber
        click(R.id.btn_confirm_input)
    }

    private fun ShippingReportActivity.click(id: Int) {
        // The assertion fails the test when the button is disabled, before any click is attempted.
        assertTrue(findViewById<Button>(id).isEnabled)
        findViewById<Button>(id).performClick()
        idle()
    }

    private fun dialogMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun startShowsServerTotalsAndTodaysOnDeviceCounts() {
        post("update-order", """{"sn":"P1A0001","deliveryNumber":"SF1000000001","status":1}""")
        // Only create() runs here, so the day records written below are in place before start()
        // reads them.
        val controller = Robolectric.buildActivity(ShippingReportActivity::class.java).create()
        val activity = controller.get()
        // There is one preference key per day: the prefix followed by the date as yyyy_MM_dd in
        // the default locale.
        fun day(date: Date) = "on_device_order_info_list_" + SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(date)
        val type = Types.newParameterizedType(Map::class.java, String::class.java, ShippingReportActivity.OrderRecord::class.java)
        val adapter = app.moshi.adapter<Map<String, ShippingReportActivity.OrderRecord>>(type)
        // Each record is stored under the same name as its first field.
        fun records(vararg r: Pair<String, Map<String, Int>>) = adapter.toJson(r.associate { it.first to ShippingReportActivity.OrderRecord(it.first, it.second) })
        // Today holds A{s1:1}, B{s2:2}, C{s3:2, s4:1} and D{s5:2}. A and C contain a status 1, so
        // the passed count is 2. B and D hold only 2s, so the failed count is also 2.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
            .putString(day(Date()), records("A" to mapOf("s1" to 1), "B" to mapOf("s2" to 2), "C" to mapOf("s3" to 2, "s4" to 1), "D" to mapOf("s5" to 2)))
            .putString(day(Date(System.currentTimeMillis() - 86_400_000)), records("Y" to mapOf("s9" to 1)))
            .commit()
        controller.start()
        idle()
        // The two "today" figures come from the server, not from the preferences: the seeded
        // orders plus the status-1 update made above.
        assertEquals("3", activity.text(R.id.layout_total_number_today))
        assertEquals("1", activity.text(R.id.layout_passed_number_today))
        // an order with any passed device counts as passed; yesterday's orders are not counted
        assertEquals("2", activity.text(R.id.layout_passed_number_on_device))
        assertEquals("2", activity.text(R.id.layout_failed_number_on_device))
    }

    @Test
    fun confirmShowsTheOrderDetailAndFlagsAServerSnMismatch() {
        // The production check passes twice and the hardware test fails once, so the detail shows
        // production passed and hardware failed.
        upload("P1A0002", """{"title":"生产质检","pass":true}""")
        upload("P1A0002", """{"title":"设备测试","pass":false}""")
        upload("P1A0002", """{"title":"生产质检","pass":true}""")
        install("P1A0002")
        val activity = start()
        activity.confirm("P1A0002", "SF1000000001")
        // Child 1 of the flipper is the detail page; child 0 is the input form.
        assertEquals(1, activity.findViewById<ViewFlipper>(R.id.flipper).displayedChild)
        assertEquals("P1", activity.text(R.id.layout_sabao_model))
        assertEquals("P1A0002", activity.text(R.id.layout_sabao_sn))
        // The server holds P1A0001 for this order, so the SN field carries a mismatch error that
        // names it.
        assertEquals("服务器SN不一致: P1A0001", activity.findViewById<LabelAndContentView>(R.id.layout_sabao_sn).error)
        assertEquals("brand:b industry:1 isMT:0", activity.text(R.id.layout_installed_apk))
        assertEquals("良品", activity.text(R.id.layout_production_qa_result))
        assertEquals("未通过", activity.text(R.id.layout_hardware_test_result))
        // The order note comes from the seeded order SF1000000001.
        assertEquals("加急", activity.text(R.id.layout_order_note))
    }

    @Test
    fun serverErrorCodesShowTheirMessages() {
        val activity = start()
        // An unknown tracking number and then an unknown SN each produce their own error toast.
        activity.confirm("P1A0001", "NO_SUCH")
        assertEquals("没有对应的淘宝订单信息", ShadowToast.getTextOfLatestToast())
        activity.confirm("NOBODY", "SF1000000001")
        assertEquals("SN码不存在", ShadowToast.getTextOfLatestToast())
        // The field holds only a space.
        activity.findViewById<LabelAndEditableView>(R.id.layout_tracking_number_input).content = " "
        assertFalse(activity.findViewById<Button>(R.id.btn_confirm_input).isEnabled) // a blank field disables confirm
        assertEquals(0, activity.findViewById<ViewFlipper>(R.id.flipper).displayedChild)
    }

    @Test
    fun passingACheckedOrderSendsItRecordsItAndResetsTheForm() {
        // With both checks passed and an install record present, pass sends without any warning
        // dialog.
        upload("P1A0001", """{"title":"生产质检","pass":true}""")
        upload("P1A0001", """{"title":"设备测试","pass":true}""")
        install("P1A0001")
        val activity = start()
        activity.confirm("P1A0001", "SF1000000001")
        activity.click(R.id.btn_pass)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("成功", ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.findViewById<ViewFlipper>(R.id.flipper).displayedChild)
        // After sending, the form goes back to the input page with both fields emptied.
        assertEquals("", activity.findViewById<LabelAndEditableView>(R.id.layout_sabao_sn_input).content.toString())
        assertEquals("", activity.findViewById<LabelAndEditableView>(R.id.layout_tracking_number_input).content.toString())
        assertEquals("1", activity.text(R.id.layout_passed_number_on_device))
        assertEquals("0", activity.text(R.id.layout_failed_number_on_device))
        assertEquals("1", activity.text(R.id.layout_passed_number_today))
    }

    @Test
    fun missingOrFailedChecksAndEarlierRecordsWarnBeforeSending() {
        val activity = start()
        // Runs a setup step, confirms P2A0002 with SF1000000002, presses fail and returns the
        // warning text.
        fun warning(before: () -> Unit): String {
            before()
            activity.confirm("P2A0002", "SF1000000002")
            activity.click(R.id.btn_fail)
            return dialogMessage()
        }
        // The checks are reported one at a time in a fixed order. Each upload below clears the
        // current warning and exposes the next. A later pass replaces an earlier fail for the same
        // check.
        assertEquals("不存在生产质检记录", warning {})
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        // Answering no sends nothing, so the failed count stays 0.
        assertEquals("0", activity.text(R.id.layout_failed_number_on_device))
        assertEquals("生产质检未通过", warning { upload("P2A0002", """{"title":"生产质检","pass":false}""") })
        assertEquals("不存在主机质检记录", warning { upload("P2A0002", """{"title":"生产质检","pass":true}""") })
        assertEquals("主机质检未通过", warning { upload("P2A0002", """{"title":"设备测试","pass":false}""") })
        assertEquals("没有装包记录", warning { upload("P2A0002", """{"title":"设备测试","pass":true}""") })
        answerDialog(DialogInterface.BUTTON_POSITIVE) // 仍然发送: status 0, sent at once
        assertEquals("1", activity.text(R.id.layout_failed_number_on_device))
        // Once a fail has been sent for the SN, this warning appears even though the install
        // record now exists.
        assertEquals("该SN码已经被打回", warning { install("P2A0002") })
        answerDialog(DialogInterface.BUTTON_POSITIVE) // 覆盖记录
        activity.confirm("P2A0002", "SF1000000002")
        activity.click(R.id.btn_pass)
        assertEquals("该SN码已经被打回", dialogMessage())
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("0", activity.text(R.id.layout_failed_number_on_device))
        // Passing the rejected SN moves its on-device record from failed to passed instead of
        // adding a second one.
        assertEquals("1", activity.text(R.id.layout_passed_number_on_device))
        // After the pass is sent, the same SN triggers the existing-shipping-record warning.
        assertEquals("该SN码已经存在出库记录", warning {})
    }

    @Test
    fun orderListShowsTodaysOrdersSortedWithTheSummary() {
        post("update-order", """{"sn":"P1A0001","deliveryNumber":"SF1000000001","status":1}""")
        post("update-order", """{"sn":"P2A0001","deliveryNumber":"SF1000000002","status":2}""")
        val activity = start()
        activity.click(R.id.btn_order_list)
        // The list activity is built from the intent that the report activity started.
        val list = Robolectric.buildActivity(ShippingReportListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idle()
        // The four rows below share three distinct tracking numbers.
        assertEquals("今日3单, 已录入1单", list.findViewById<TextView>(R.id.tv_summary).text.toString())
        val rv = list.findViewById<RecyclerView>(R.id.rv_reports)
        // A RecyclerView creates no view holders until it has been measured and laid out, so
        // without this findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 2000)
        val rows = (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        fun column(id: Int) = rows.map { it.findViewById<TextView>(id).text.toString() }
        // Status order 0, 0, 2, 1 follows OrderComparator.
        assertEquals(listOf("未扫码", "未扫码", "打回", "通过"), column(R.id.tv_status))
        assertEquals(listOf("SF1000000002", "YT2000000001", "SF1000000002", "SF1000000001"), column(R.id.tv_tracking_number))
        // Row numbers are given after sorting.
        assertEquals(listOf("1", "2", "3", "4"), column(R.id.tv_no))
    }
}
