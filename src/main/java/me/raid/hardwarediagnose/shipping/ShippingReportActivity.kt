/*
 * Runs the outbound shipping check for one device and its tracking number, talking to a backend
 * through ShippingReportApi and keeping a per-day record on the device. Entering an SN and a
 * tracking number calls queryOrderDetail, and showReport switches the ViewFlipper to the report
 * page. The pass and fail buttons then go through confirmReport and checkOverwrite, each of which
 * may ask for confirmation, before setOrderStatus posts the result. On success, setOrderStatus
 * merges the SN's status into the local JSON map, clears the form and refreshes both the local and
 * server counts. Each network call builds its request on the io scheduler and handles the response
 * on the main thread.
 */
package me.raid.hardwarediagnose.shipping

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Button
import android.widget.ViewFlipper

import com.jakewharton.rxbinding2.widget.RxTextView
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable

import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.PreferenceDelegate
import me.raid.hardwarediagnose.util.loginManager
import me.raid.hardwarediagnose.util.makeToast
import me.raid.hardwarediagnose.util.moshi
import me.raid.hardwarediagnose.util.retrofit
import me.raid.hardwarediagnose.widget.LabelAndContentView
import me.raid.hardwarediagnose.widget.LabelAndEditableView

/**
 * The Disposables returned by subscribe and subscribeBy are not kept, so the CheckResult lint is
 * suppressed for the whole class.
 */
@SuppressLint("CheckResult")
class ShippingReportActivity : AppCompatActivity() {

    private val moshi: Moshi by lazy { moshi() }
    /**
     * Starts from the shared Retrofit instance and adds a Moshi converter that uses this
     * activity's Moshi. Being lazy, it is built on the first use of api.
     */
    private val retrofit: Retrofit by lazy {
        retrofit(this).newBuilder().addConverterFactory(
                MoshiConverterFactory.create(moshi))
                .build()
    }
    private val api: ShippingReportApi by lazy { retrofit.create(ShippingReportApi::class.java) }

    /**
     * One shipment as stored locally: the tracking number plus a map from device SN to status,
     * where setOrderStatus writes 1 for pass and 2 for fail.
     */
    data class OrderRecord(@Json(name = "tracking_number") val trackingNumber: String,
                           @Json(name = "sn_status_map") val deviceMap: Map<String, Int>)

    // Order records kept on this device, stored under one key per day
    private var jsonOrderInfoMapOnDevice by PreferenceDelegate(lazy {
        /**
         * The preferences are resolved lazily, on first access rather than at construction. The
         * date in the key is formatted once, when the property is initialised, so a screen left
         * open past midnight keeps writing to the previous day's key. "{}" is the JSON for an
         * empty map, which loadOrderMap parses into no records.
         */
        getPreferences(MODE_PRIVATE)
    }, "on_device_order_info_list_${SimpleDateFormat("yyyy_MM_dd", Locale.getDefault())
            .format(Date())}", "{}")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shipping_report)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "出库"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        bindListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        // These run on every onStart, so both sets of counts are current again after returning
        // from the order list screen.
        refreshCounts()
        loadTotalOrders()
    }

    private fun bindListeners() {
        // This check repeats the one behind the enabled state below, because that state is not
        // updated until both fields have changed at least once.
        findViewById<Button>(R.id.btn_confirm_input).setOnClickListener {
            val sn = findViewById<LabelAndEditableView>(R.id.layout_sabao_sn_input).content
            if (sn.isNullOrBlank()) {
                makeToast(this, "请输入SN").show()
                return@setOnClickListener
            }

            val trackingNumber = findViewById<LabelAndEditableView>(R.id.layout_tracking_number_input).content
            if (trackingNumber.isNullOrBlank()) {
                makeToast(this, "请输入快递单号").show()
                return@setOnClickListener
            }
            queryOrderDetail(sn.toString(), trackingNumber.toString())
        }
        findViewById<Button>(R.id.btn_order_list).setOnClickListener {
            startActivity(Intent(this, ShippingReportListActivity::class.java))
        }

        // Because skipInitialValue drops the starting text, combineLatest emits only after both
        // fields have been edited. Each emission then enables the confirm button only if both are
        // non-blank.
        val sn = RxTextView.textChanges(findViewById<LabelAndEditableView>(R.id.layout_sabao_sn_input).editText!!).skipInitialValue()
        val trackingNumber = RxTextView.textChanges(findViewById<LabelAndEditableView>(R.id.layout_tracking_number_input).editText!!).skipInitialValue()
        Observable
                .combineLatest(sn, trackingNumber, BiFunction<CharSequence, CharSequence, Boolean> { sn, trackingNumber ->
                    sn.isNotBlank() && trackingNumber.isNotBlank()
                })
                .subscribe(Consumer<Boolean> { enabled ->
                    findViewById<Button>(R.id.btn_confirm_input).isEnabled = enabled
                })
    }

    /**
     * Responsible for querying device name, order note, packed apk, etc.
     */
    private fun queryOrderDetail(sabaoSn: String, trackingNumber: String) {
        // The request, including userId!!, is built inside the Callable, so a missing user id
        // surfaces in onError as a toast rather than crashing the click.
        Single.fromCallable(Callable {
            api.queryOrderDetail(ShippingReportApi.QueryOrderDetailRequest(
                    userId = loginManager(this).userId!!,
                    sabaoSn = sabaoSn,
                    trackingNumber = trackingNumber))
        })
                .map { it.execute() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {
                    it.printStackTrace()
                    it.message?.let { message -> makeToast(this, message).show() }
                }, onSuccess = {
                    if (it.isSuccessful) {
                        // A successful HTTP status is taken to carry a body. Known error codes are
                        // mapped to fixed messages; for any other code the server's error text is
                        // shown, or "err: <code>" when there is none.
                        val body = it.body()!!
                        if (body.result) {
                            showReport(body.info.report!!)
                        } else {
                            val message = when (body.code) {
                                10010401 -> "没有对应的淘宝订单信息"
                                10010403 -> "SN码不存在"
                                else -> body.info.error ?: "err: ${body.code}"
                            }
                            makeToast(this, message).show()
                        }
                    } else {
                        // For a non-2xx HTTP response, the toast shows the Response's toString.
                        makeToast(this, "$it").show()
                    }
                })
    }

    private fun loadTotalOrders() {
        Single.fromCallable(Callable {
            api.queryTotalOrderAmount(
                    ShippingReportApi.QueryTotalOrderRequest(
                            userId = loginManager(this).userId!!))
        })
                .map { it.execute() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {
                    it.printStackTrace()
                    it.message?.let { message -> makeToast(this, message).show() }
                }, onSuccess = {
                    if (it.isSuccessful) {
                        val body = it.body()!!
                        if (body.result) {
                            // A null info on a successful result leaves the two server counters
                            // unchanged without any message.
                            val info = body.info ?: return@subscribeBy
                            findViewById<LabelAndContentView>(R.id.layout_total_number_today).content = info.total.toString()
                            findViewById<LabelAndContentView>(R.id.layout_passed_number_today).content = info.passed.toString()
                        }
                    } else {
                        makeToast(this, "$it").show()
                    }
                })
    }

    private fun setOrderStatus(sabaoSn: String, trackingNumber: String, pass: Boolean) {
        Single.fromCallable(Callable {
            // Sends newStatus 1 for pass and 2 for fail, the same codes that are stored locally
            // below.
            api.updateOrder(ShippingReportApi.SetOrderStatusRequest(
                    userId = loginManager(this).userId!!,
                    sabaoSn = sabaoSn,
                    trackingNumber = trackingNumber,
                    newStatus = if (pass) 1 else 2))
        })
                .map { it.execute() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {
                    it.printStackTrace()
                    it.message?.let { message -> makeToast(this, message).show() }
                }, onSuccess = {
                    if (it.isSuccessful) {
                        val body = it.body()!!
                        if (body.result) {
                            makeToast(this, "成功").show()
                            val ok = 1
                            val err = 2
                            val status = if (pass) ok else err

                            // Upserts into the local map. A new tracking number gets a record with
                            // just this SN; an existing one has its SN map copied and this SN's
                            // status replaced. For example, {T1: {A:1}} with a fail for B becomes
                            // {T1: {A:1, B:2}}, and saving it again for A would set A to 2.
                            val orderMap = loadOrderMap().toMutableMap()
                            val record = orderMap[trackingNumber].run {
                                if (this == null) {
                                    OrderRecord(trackingNumber, mutableMapOf(sabaoSn to status))
                                } else {
                                    val tempMap = deviceMap.toMutableMap()
                                    tempMap[sabaoSn] = status
                                    OrderRecord(trackingNumber, tempMap)
                                }
                            }
                            orderMap[trackingNumber] = record
                            saveOrderMap(orderMap)
                            // The form is reset before the counts are refreshed, so the next scan
                            // starts on the input page while the totals update.
                            resetForm()
                            refreshCounts()
                            loadTotalOrders()
                        } else {
                            // Here body.info is used directly as the message, and "err: <code>" is
                            // shown when it is null.
                            val message = body.info ?: "err: ${body.code}"
                            makeToast(this, message).show()
                        }
                    } else {
                        makeToast(this, "$it").show()
                    }
                })
    }

    private fun showReport(report: ShippingReportApi.QueryOrderDetailResponse.Report) {
        val flipper = findViewById<ViewFlipper>(R.id.flipper)
        // Child 1 of the flipper is the report page; resetForm switches back to child 0.
        flipper.displayedChild = 1

        findViewById<LabelAndContentView>(R.id.layout_sabao_model).content = report.sabaoModel
        // The SN shown is the one typed in, not the server's. A mismatch with report.sabaoSn is
        // flagged as an error on that row instead of being replaced.
        val sn = findViewById<LabelAndEditableView>(R.id.layout_sabao_sn_input).content!!.toString()
        findViewById<LabelAndContentView>(R.id.layout_sabao_sn).content = sn
        if (sn != report.sabaoSn) {
            findViewById<LabelAndContentView>(R.id.layout_sabao_sn).setError("服务器SN不一致: ${report.sabaoSn}")
        }
        findViewById<LabelAndContentView>(R.id.layout_installed_apk).content = report.apkInfo
        val trackingNumber = findViewById<LabelAndEditableView>(R.id.layout_tracking_number_input).content!!.toString()
        findViewById<LabelAndContentView>(R.id.layout_tracking_number).content = trackingNumber
        // A different tracking number on the server means the SN already has an outbound record
        // under another shipment.
        if (report.trackingNumber != trackingNumber) {
            findViewById<LabelAndContentView>(R.id.layout_tracking_number).setError("已经存在出库记录, 快递单号: ${report.trackingNumber}")
        }

        // Code 1 shows green; 0, and any other value shown as "no record", show red.
        findViewById<LabelAndContentView>(R.id.layout_production_qa_result).run {
            content = when (report.productionQaResult) {
                0 -> "不良品"
                1 -> "良品"
                else -> "无记录"
            }
            editText?.setTextColor(when (report.productionQaResult) {
                1 -> Color.GREEN
                else -> Color.RED
            })
        }
        findViewById<LabelAndContentView>(R.id.layout_hardware_test_result).run {

            content = when (report.hardwareTestResult) {
                0 -> "未通过"
                1 -> "已质检"
                else -> "无记录"
            }
            editText?.setTextColor(when (report.hardwareTestResult) {
                1 -> Color.GREEN
                else -> Color.RED
            })
        }
        // This sets the installed-apk row again, replacing the plain value set above. An empty
        // apkInfo shows a placeholder in red, and any other value shows in black.
        findViewById<LabelAndContentView>(R.id.layout_installed_apk).run {

            content = report.apkInfo.ifEmpty { "无记录" }
            editText?.setTextColor(when (report.apkInfo) {
                "" -> Color.RED
                else -> Color.BLACK
            })
        }
        findViewById<LabelAndContentView>(R.id.layout_order_note).content = report.note
        // The listeners capture the SN and tracking number as they were when the report was shown,
        // so later edits to the input fields do not change what is submitted.
        findViewById<Button>(R.id.btn_fail).setOnClickListener {
            confirmReport(sn, trackingNumber, report, false) }
        findViewById<Button>(R.id.btn_pass).setOnClickListener {
            confirmReport(sn, trackingNumber, report, true) }
    }

    /**
     * Only the first failed check is shown, in order: production QA, then hardware test, then an
     * empty apk record. Choosing to send anyway skips the remaining checks and goes straight to
     * checkOverwrite. A QA or hardware value other than -1, 0 or 1 throws
     * IllegalArgumentException.
     */
    private fun confirmReport(sabaoSn: String, trackingNumber: String, report: ShippingReportApi.QueryOrderDetailResponse.Report, pass: Boolean) {
        if (report.productionQaResult != 1) {
            val errorMessage = when (report.productionQaResult) {
                    -1 -> "不存在生产质检记录"
                    0 -> "生产质检未通过"
                    else -> throw IllegalArgumentException("wtf is this productionQaResult ${report.productionQaResult}")
                }
            AlertDialog.Builder(this)
                    .setMessage(errorMessage)
                    .setPositiveButton("仍然发送") { _, _ -> checkOverwrite(sabaoSn, trackingNumber, report, pass) }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
        } else if (report.hardwareTestResult != 1) {
            val errorMessage = when (report.hardwareTestResult) {
                -1 -> "不存在主机质检记录"
                0 -> "主机质检未通过"
                else -> throw IllegalArgumentException("wtf is this hardwareTestResult ${report.hardwareTestResult}")
            }
            AlertDialog.Builder(this)
                    .setMessage(errorMessage)
                    .setPositiveButton("仍然发送") { _, _ -> checkOverwrite(sabaoSn, trackingNumber, report, pass) }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
        } else if (report.apkInfo.isEmpty()) {
            AlertDialog.Builder(this)
                    .setMessage("没有装包记录")
                    .setPositiveButton("仍然发送") { _, _ -> checkOverwrite(sabaoSn, trackingNumber, report, pass) }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
        } else {
            checkOverwrite(sabaoSn, trackingNumber, report, pass)
        }
    }

    private fun checkOverwrite(sabaoSn: String, trackingNumber: String, report: ShippingReportApi.QueryOrderDetailResponse.Report, pass: Boolean) {
        // Status 0 means there is no prior record and the result is posted at once. Status 1
        // (already shipped) and status 2 (already sent back) need an explicit overwrite, and any
        // other status throws.
        if (report.status != 0) {
            val message = when (report.status) {
                1 -> "该SN码已经存在出库记录"
                2 -> "该SN码已经被打回"
                else -> throw IllegalArgumentException("wtf is this status ${report.status}")
            }
            AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton("覆盖记录") { _, _ -> setOrderStatus(sabaoSn, trackingNumber, pass) }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
        } else {
            setOrderStatus(sabaoSn, trackingNumber, pass)
        }
    }

    /**
     * With clear set to false, only the page switches and the typed SN and tracking number are
     * kept.
     */
    private fun resetForm(clear: Boolean = true) {
        val flipper = findViewById<ViewFlipper>(R.id.flipper)
        flipper.displayedChild = 0
        if (clear) {
            findViewById<LabelAndEditableView>(R.id.layout_sabao_sn_input).content = ""
            findViewById<LabelAndEditableView>(R.id.layout_tracking_number_input).content = ""
        }
    }

    /**
     * Updates the passed and failed order counts stored on this device
     */
    private fun refreshCounts() {
        // Each record counts as passed if any of its devices has status 1, and as failed
        // otherwise. For example, {T1: {A:1, B:2}, T2: {C:2}} gives 1 passed and 1 failed.
        val passedCount = loadOrderMap().values.count { it.deviceMap.values.any { it == 1 } }
        findViewById<LabelAndContentView>(R.id.layout_passed_number_on_device).content = passedCount.toString()
        findViewById<LabelAndContentView>(R.id.layout_failed_number_on_device).content = (loadOrderMap().size - passedCount).toString()
    }

    /**
     * Reads the [OrderRecord]s stored on this device, keyed by tracking number
     */
    private fun loadOrderMap(): Map<String, OrderRecord> {
        val json = jsonOrderInfoMapOnDevice
        // Moshi needs the full generic type Map<String, OrderRecord> to build the adapter, because
        // a plain Map class would lose the value type. The !! assumes the stored JSON is never the
        // literal null.
        val type = Types.newParameterizedType(Map::class.java, String::class.java, OrderRecord::class.java)
        return moshi.adapter<Map<String, OrderRecord>>(type).fromJson(json)!!
    }

    /**
     * Replaces the whole day's JSON at once. Callers pass a full map from loadOrderMap with their
     * change merged in, never a partial one.
     */
    private fun saveOrderMap(map: Map<String, OrderRecord>) {
        val type = Types.newParameterizedType(Map::class.java, String::class.java, OrderRecord::class.java)
        val json = moshi.adapter<Map<String, OrderRecord>>(type).toJson(map)
        jsonOrderInfoMapOnDevice = json
    }
}
