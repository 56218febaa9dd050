/*
 * Tests HardwareSupportActivity against a local ChannelServer. Picking a problem fills in its spec
 * and one row per suspicion. Ticking a row and submitting uploads a report, and report() builds
 * that report's pass/fail model. setUp must point ApiEnvironment at the server and sign in before
 * any activity starts, and tearDown stops whichever server is current.
 */
package me.raid.hardwarediagnose.support

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import channelserver.ChannelServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.api.ApiEnvironment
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HardwareSupportTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Set in setUp. The second test replaces it with a fresh server after stopping the first.
     */
    private lateinit var server: ChannelServer

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Port 0 takes a free port, and baseUrl() reports the port actually bound.
        server = ChannelServer.start(0)
        ApiEnvironment.current = ApiEnvironment.Server(server.baseUrl())
        app.loginManager.signIn("")
    }

    @After
    fun tearDown() {
        server.stop()
        RxJavaPlugins.reset()
    }

    private fun start() = Robolectric.setupActivity(HardwareSupportActivity::class.java)

    /**
     * Clicks the radio button whose text equals problem. first throws NoSuchElementException when
     * no button matches.
     */
    private fun HardwareSupportActivity.pick(problem: String) {
        val problems = findViewById<RadioGroup>(R.id.rg_problem)
        (0 until problems.childCount).map { problems.getChildAt(it) as RadioButton }.first { it.text == problem }.performClick()
    }

    /**
     * The suspicion rows in display order, one child view per suspicion of the picked problem.
     */
    private fun HardwareSupportActivity.suspicions() =
        findViewById<ViewGroup>(R.id.layout_suspicions).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun pickAProblemTickWhatSolvedItAndSubmit() {
        val activity = start()
        // The radio group follows the order of activity.guides.
        assertEquals(listOf("屏幕不亮", "打印机不出纸", "扫码枪没有反应"), activity.guides.map { it.problemDesc })
        activity.pick("打印机不出纸")
        assertEquals("打印时没有纸出来", activity.findViewById<TextView>(R.id.tv_spec).text.toString())
        val rows = activity.suspicions()
        assertEquals(listOf("纸卷装反了", "纸用完了"), rows.map { it.text(R.id.cb_solved) })
        assertEquals("排查: 打开纸仓查看有没有纸", rows[1].text(R.id.tv_steps))
        assertEquals("解决办法: 换上新纸卷", rows[1].text(R.id.tv_solution))

        rows[1].findViewById<CheckBox>(R.id.cb_solved).performClick()
        activity.findViewById<EditText>(R.id.et_note).setText("换纸后好了")
        activity.findViewById<View>(R.id.btn_submit).performClick()
        // Lets the upload result delivered on the main thread post its toast.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast())

        // The server now holds a report for this device, uploaded by this user.
        val sn = android.os.Build.SERIAL
        // check-sn reads only "sn", so the model value is ignored. When a report was already
        // stored under this SN, ChannelStore answers with the tester of the first upload. Finding
        // that field shows the submit reached the server under Build.SERIAL with the signed-in
        // user.
        val answer = OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "api/device/check-sn")
            .post(RequestBody.create(MediaType.parse("application/json"), """{"model":"m","sn":"$sn"}""")).build())
            .execute().body()!!.string()
        assertTrue(answer, answer.contains("\"user\":\"\""))
    }

    @Test
    fun reportPassesWhenASuspicionSolvedIt() {
        val activity = start()
        activity.pick("屏幕不亮")
        // With nothing ticked, testResult is 0, and the single Report holds one solved flag per
        // suspicion, two here, both false.
        val unsolved = activity.report()
        assertEquals(0, unsolved.testResult)
        assertFalse(unsolved.isPassed())
        assertEquals(listOf(false, false), unsolved.reports.map { it as HardwareSupportReport.Report }
            .single().testInfo.details.map { it.solved })

        // Ticking one suspicion is enough to make the report pass, with qualifiedNumber 1.
        activity.suspicions()[0].findViewById<CheckBox>(R.id.cb_solved).performClick()
        activity.findViewById<EditText>(R.id.et_note).setText("插紧了")
        val solved = activity.report()
        assertEquals(1, solved.testResult)
        assertTrue(solved.isPassed())
        assertEquals(1, solved.qualifiedNumber)
        val report = solved.reports.single() as HardwareSupportReport.Report
        assertEquals(1, report.result)
        assertEquals("屏幕不亮", report.testInfo.problem)
        assertEquals("插紧了", report.testInfo.note)
        assertEquals(listOf(true, false), report.testInfo.details.map { it.solved })
        assertEquals("电源没有接好", report.testInfo.details[0].suspicion.desc)

        // With the server down, the submit call fails and the toast starts with the failure text.
        server.stop()
        activity.findViewById<View>(R.id.btn_submit).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("发送失败"))
        // Restarted so tearDown has a live server to stop.
        server = ChannelServer.start(0)
    }
}
