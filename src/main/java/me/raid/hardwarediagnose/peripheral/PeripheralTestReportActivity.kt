/*
 * Shows the summary of a peripheral test run, named by a tag from the launching intent, and
 * uploads the raw report. onCreate reads the tag and wires the send button; each onResume rebuilds
 * the reporter from that tag, fills in labels and values, and renders per-attempt results as HTML.
 * Send opens a wait dialog, and when the dialog's listener fires, a Maybe posts the report on the
 * IO scheduler, reads the JSON reply and toasts the outcome on the main thread. The dialog is
 * dismissed on either outcome.
 */
package me.raid.hardwarediagnose.peripheral

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.View
import android.widget.TextView
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import me.raid.hardwarediagnose.api.ApiEnvironment
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.makeToast
import me.raid.hardwarediagnose.util.okHttpClient
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class PeripheralTestReportActivity : AppCompatActivity() {
    /**
     * Both getters build the same path under the current environment's base URL, evaluated on each
     * access.
     */
    private val preUrl get() = ApiEnvironment.current.baseUrl() + "api/device/upload"
    private val prodUrl get() = ApiEnvironment.current.baseUrl() + "api/device/upload"
    lateinit var tag: String
    lateinit var data: PeripheralTestLog.TestSummary
    lateinit var report: PeripheralTestLog.TestResultReporter
    /**
     * Lazy, so every tap of send reuses one dialog instance.
     */
    private val waitDialog by lazy { SendReportFragment.newInstance() }

    companion object {
        /**
         * Intent extra key carrying the tag that names the test log to report on.
         */
        const val DATA = "DATA"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_peripheral_test_report)
        tag = intent.getStringExtra(DATA)
        setSupportActionBar(findViewById(R.id.test_report_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        findViewById<TextView>(R.id.activity_peripheral_test_report_tv_send).setOnClickListener({
            waitDialog.show(supportFragmentManager, "SendReportDialogFragment")
            // The upload starts only when the dialog calls back, not when it is shown.
            waitDialog.setListener { _, userID ->
                Maybe.create<Any> {
                    // Blocking call; the upstream subscribeOn puts it on an IO thread. Any
                    // exception it throws reaches onError and is shown as a toast.
                    val resp = executeReport()
                    if (resp.isSuccessful) {
                        val content = resp.body()!!.string()
                        val json = JSONObject(content)
                        // A missing "result" counts as success: a body of {} toasts success, while
                        // {"result":false,"msg_no":"E1"} fails with the failed text followed by
                        // E1.
                        val result = json.optBoolean("result", true)
                        val msgNum = json.optString("msg_no")
                        if (result) {
                            it.onSuccess(getString(R.string.success))
                        } else {
                            it.onError(Exception(getString(R.string.failed) + msgNum))
                        }
                    } else {
                        // A non-2xx HTTP status reports the HTTP status message rather than the
                        // JSON body, which is closed unread.
                        resp.close()
                        it.onError(Exception(resp.message()))
                    }
                }.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).doOnSubscribe {
                    waitDialog.showProgress()
                }.doFinally {
                    // Runs after success and after error, so the wait dialog never stays open.
                    waitDialog.dismiss()
                }.subscribeBy(onError = {
                    this@PeripheralTestReportActivity.makeToast(it.message.toString()).show()
                }, onComplete = {
                }, onSuccess = {
                    this@PeripheralTestReportActivity.makeToast(it.toString()).show()
                })
            }
        })
    }

    override fun onResume() {
        super.onResume()
        bindLabels()
        loadReport()
    }

    /**
     * Rebuilt on every resume, so results logged while the activity was paused are shown; report
     * must exist before send calls executeReport.
     */
    fun loadReport() {
        report = PeripheralTestLog.TestResultReporter(tag)
        data = report.toSummary()
        bindValues()
    }

    fun bindLabels() {
        findViewById<View>(R.id.elements_species)
            .findViewById<TextView>(R.id.label).setText(R.string.elements_species)
        findViewById<View>(R.id.batch_number)
            .findViewById<TextView>(R.id.label).setText(R.string.batch_number)
        findViewById<View>(R.id.testing_amount)
            .findViewById<TextView>(R.id.label).setText(R.string.number_of_tests_)
        findViewById<View>(R.id.testing_duration).findViewById<TextView>(R.id.label).setText(R.string.test_duration)
        findViewById<View>(R.id.num_success)
            .findViewById<TextView>(R.id.label).setText(R.string.number_of_successes)
        findViewById<View>(R.id.num_failed)
            .findViewById<TextView>(R.id.label).setText(R.string.number_of_failures)
    }

    /**
     * Reads data, so it must run after loadReport has assigned it.
     */
    fun bindValues() {
        findViewById<View>(R.id.elements_species)
            .findViewById<TextView>(R.id.value).text = data.elementsSpecies
        findViewById<View>(R.id.batch_number)
            .findViewById<TextView>(R.id.value).text = data.batchNumber
        findViewById<View>(R.id.testing_amount)
            .findViewById<TextView>(R.id.value).text = data.testingAmount
        findViewById<View>(R.id.testing_duration)
            .findViewById<TextView>(R.id.value).text = data.testDuration
        findViewById<View>(R.id.num_success)
            .findViewById<TextView>(R.id.value).text = data.numSuccess
        findViewById<View>(R.id.num_failed)
            .findViewById<TextView>(R.id.value).text = data.numFailed
        val details = StringBuilder()
        details.append("<html>")
        // Uses the default locale and time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Requires details to be non-null. Each pair is a time and a success flag: true gives a
        // plain line, false a red line with the failed text, and each line ends with a break.
        data.details!!.forEach {
            when (it.second) {
                true -> {
                    details.append("<font>" + dateFormat.format(it.first) + "   " + getString(R.string.success) + "</font>").append("<br>")
                }
                false -> {
                    details.append("<font color = 'red'>" + dateFormat.format(it.first) + "  " + getString(R.string.failed) + "</font>").append("<br>")
                }
            }
        }
        details.append("</html>")
        findViewById<TextView>(R.id.log_details).apply {
            setText(Html.fromHtml(details.toString()))
        }
    }

    private fun executeReport(): Response {
        // The selector is the literal "prod", so prodUrl is what is used.
        val url = when ("prod") {
            "pre" -> preUrl
            "prod" -> prodUrl
            else -> {
                throw IllegalArgumentException("wtf prodUser")
            }
        }
        // The report's string form is the body, sent as text/json.
        val body = report.toString()
        val request = Request.Builder().url(url).post(RequestBody.create(MediaType.get("text/json"), body)).build()
        // Synchronous; the caller owns the Response. The success path closes it by reading the
        // body, and the failure path closes it explicitly.
        return okHttpClient().newCall(request).execute()
    }
}
