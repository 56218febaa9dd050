package me.raid.hardwarediagnose.production

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Button
import android.widget.RadioGroup
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.api.ServerApi
import me.raid.hardwarediagnose.diagnose.DiagnoseReport
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfo
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfoProvider
import me.raid.hardwarediagnose.hardware.deviceinfo.SystemPropertyModifyDialog
import me.raid.hardwarediagnose.util.RuntimeJsonAdapterFactory
import me.raid.hardwarediagnose.util.loginManager
import me.raid.hardwarediagnose.util.makeToast
import me.raid.hardwarediagnose.util.moshi
import me.raid.hardwarediagnose.util.retrofit
import me.raid.hardwarediagnose.widget.LabelAndContentView
import retrofit2.Call
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Production QA (生产质检): shows the device's vendor model and SN; the tester marks the device 良品 or
 * 不良品 and sends. Sending first asks the server whether this SN was already uploaded (check-sn): with
 * no conflict the verdict is uploaded as a [Report]; on a conflict SnConflictDialog offers to send
 * anyway, to modify the SN (then check again) or to cancel.
 */
@SuppressLint("CheckResult")
class ProductQaActivity : AppCompatActivity() {

    /**
     * The production QA verdict (pass: 良品 true, 不良品 false), sent in the "tests" list of the upload
     * with a "class" field holding its canonical class name, as the hardware test's reports are.
     */
    data class Report(val pass: Boolean) : DiagnoseReport

    /**
     * Built on first use. The shared Moshi gets an adapter that tags each DiagnoseReport with a
     * "class" field, and only Report is registered with it here.
     */
    private val api: ServerApi by lazy {
        val reportMoshi = moshi().newBuilder()
            .add(
                RuntimeJsonAdapterFactory(DiagnoseReport::class.java, "class")
                    .also { it.register(Report::class.java, Report::class.java.canonicalName) }
            )
            .build()
        retrofit.newBuilder()
            .addConverterFactory(MoshiConverterFactory.create(reportMoshi))
            .build()
            .create(ServerApi::class.java)
    }

    /**
     * Set in onCreate before the send button can be pressed, and read again after the SN is
     * modified.
     */
    private lateinit var deviceInfo: DeviceInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_qa)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("生产质检")
        showDeviceInfo()
        findViewById<Button>(R.id.btn_send).setOnClickListener {
            // With neither radio checked, only a prompt is shown and nothing is sent.
            when (findViewById<RadioGroup>(R.id.rg_result).checkedRadioButtonId) {
                R.id.rb_pass -> checkSn(true)
                R.id.rb_fail -> checkSn(false)
                else -> makeToast("请选择").show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun showDeviceInfo() {
        deviceInfo = DeviceInfoProvider.getDeviceInfo(this)
        findViewById<LabelAndContentView>(R.id.layout_sabao_model).setContent(deviceInfo.sabaoModel)
        findViewById<LabelAndContentView>(R.id.layout_sabao_sn).setContent(deviceInfo.sabaoSerial)
    }

    /**
     * The second request field is always null, and a missing model or serial is sent as an empty
     * string.
     */
    private fun checkSn(passed: Boolean) {
        val request = ServerApi.CheckSnConflictRequest(
            loginManager().userId,
            null,
            deviceInfo.sabaoModel ?: "",
            deviceInfo.sabaoSerial ?: ""
        )
        execute { api.checkSn(request) }.subscribeBy(onError = ::showError, onSuccess = { response ->
            if (response.result) {
                upload(passed)
            } else {
                SnConflictDialog(this, response).apply {
                    sendAction = {
                        dismiss()
                        upload(passed)
                    }
                    modifyAction = {
                        dismiss()
                        // Whichever button closes the editor, the SN is read and checked again.
                        SystemPropertyModifyDialog(this@ProductQaActivity, "persist.sys.sn").apply {
                            setOnDismissListener {
                                showDeviceInfo()
                                // The verdict chosen before the edit is kept for the new check.
                                checkSn(passed)
                            }
                        }.show()
                    }
                    cancelAction = { dismiss() }
                }.show()
            }
        })
    }

    private fun upload(passed: Boolean) {
        // Needs a logged-in user: a null userId throws here, while checkSn passes it on unchecked.
        val request = ServerApi.SendReportRequest(loginManager().userId!!, listOf(Report(passed)), deviceInfo)
        execute { api.sendReport(request) }.subscribeBy(onError = ::showError, onSuccess = {
            makeToast(if (it.success) "发送成功" else "发送失败, ${it.msgNo}: ${it.message}").show()
        })
    }

    /**
     * Runs the call on io and gives its body on the main thread; a non-2xx answer is an error. The
     * send button stays disabled while a call runs.
     */
    private fun <T> execute(call: () -> Call<T>): Single<T> = Single.fromCallable {
        // execute() blocks until the reply arrives, which is why the chain subscribes on io.
        val response = call().execute()
        response.body() ?: throw IllegalStateException("failed $response")
    }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { findViewById<Button>(R.id.btn_send).isEnabled = false }
        .doFinally { findViewById<Button>(R.id.btn_send).isEnabled = true }

    private fun showError(error: Throwable) {
        error.printStackTrace()
        makeToast("发送异常: ${error.message}").show()
    }
}
