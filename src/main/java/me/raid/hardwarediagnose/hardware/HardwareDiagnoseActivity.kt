/*
 * Drives a hardware self-test screen: each row toggles one diagnose, Start runs all ticked ones as
 * one HardwareDiagnose, and the finished report can be sent to a server. Rows are DiagnoseItem
 * containers keyed by project id in testProjectToItemViewMap, which ties together checkboxes,
 * per-item progress events and reset. The title ViewFlipper doubles as the screen state (start,
 * progress, send): currentState reads it and setState writes it, while a second flipper swaps the
 * checkbox area for the result. Sending first asks the server about a stock record conflict for
 * the device and may ask the user to confirm. It then posts the report, serialized with a Moshi
 * instance that knows every report subtype.
 */
package me.raid.hardwarediagnose.hardware

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.ViewFlipper

import com.squareup.moshi.Moshi

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import retrofit2.converter.moshi.MoshiConverterFactory

import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.api.ServerApi
import me.raid.hardwarediagnose.diagnose.DiagnoseReport
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import me.raid.hardwarediagnose.hardware.bluetooth.BluetoothDiagnose
import me.raid.hardwarediagnose.hardware.bluetooth.BluetoothDiagnoseFragment
import me.raid.hardwarediagnose.hardware.bluetooth.BluetoothDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.brightness.BrightnessDiagnose
import me.raid.hardwarediagnose.hardware.brightness.BrightnessDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.defectivepixel.DefectivePixelDiagnose
import me.raid.hardwarediagnose.hardware.defectivepixel.DefectivePixelDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfo
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfoDiagnose
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfoDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfoFragment
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfoProvider
import me.raid.hardwarediagnose.hardware.dualscreen.DualscreenDiagnose
import me.raid.hardwarediagnose.hardware.dualscreen.DualscreenDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.keyboard.KeyboardDiagnose
import me.raid.hardwarediagnose.hardware.keyboard.KeyboardDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.light.LightDiagnose
import me.raid.hardwarediagnose.hardware.light.LightDiagnoseFragment
import me.raid.hardwarediagnose.hardware.light.LightDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.memory.MemoryDiagnose
import me.raid.hardwarediagnose.hardware.memory.MemoryDiagnoseFragment
import me.raid.hardwarediagnose.hardware.memory.MemoryDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.network.NetworkDiagnose
import me.raid.hardwarediagnose.hardware.network.NetworkDiagnoseFragment
import me.raid.hardwarediagnose.hardware.network.NetworkDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.sound.SoundDiagnose
import me.raid.hardwarediagnose.hardware.sound.SoundDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.time.TimeDiagnose
import me.raid.hardwarediagnose.hardware.time.TimeDiagnoseFragment
import me.raid.hardwarediagnose.hardware.time.TimeDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.touch.TouchScreenDiagnose
import me.raid.hardwarediagnose.hardware.touch.TouchScreenDiagnoseLayoutContainer
import me.raid.hardwarediagnose.hardware.wifi.WifiDiagnose
import me.raid.hardwarediagnose.util.FragmentDialogs
import me.raid.hardwarediagnose.util.RuntimeJsonAdapterFactory
import me.raid.hardwarediagnose.util.loginManager
import me.raid.hardwarediagnose.util.makeToast
import me.raid.hardwarediagnose.util.retrofit
import me.raid.hardwarediagnose.util.slsLogger
import me.raid.hardwarediagnose.widget.SelectAllLayoutContainer

/**
 * Lint's CheckResult warning is silenced for the class because most Rx subscriptions below do not
 * keep the Disposable they return; only the progress subscription is stored.
 */
@SuppressLint("CheckResult")
class HardwareDiagnoseActivity : AppCompatActivity() {
    /**
     * Built on first use, which is the first send. It extends the App-level Moshi with two
     * polymorphic factories that write a "class" field naming the concrete report type. Each
     * subtype is registered under its canonical name, so renaming or moving a Report class changes
     * the label in the JSON.
     */
    val moshi: Moshi by lazy {
        // Factory for the DiagnoseReport base type, covering the base type itself, the combined
        // HardwareDiagnose report and the Wi-Fi report.
        val topFactory = RuntimeJsonAdapterFactory(DiagnoseReport::class.java, "class")
            .also {
                it.register(
                    DiagnoseReport::class.java,
                    DiagnoseReport::class.java.canonicalName
                )
                it.register(
                    HardwareDiagnose.Report::class.java,
                    HardwareDiagnose.Report::class.java.canonicalName
                )
                it.register(
                    WifiDiagnose.Report::class.java,
                    WifiDiagnose.Report::class.java.canonicalName
                )
            }
        // Factory for StandardDiagnoseReport subtypes, one per diagnose row; a new diagnose's
        // Report needs a register call here to get a label under this base type.
        val reportFactory = RuntimeJsonAdapterFactory(
            StandardDiagnoseReport::class.java,
            "class"
        ).also {
            it.register(
                TimeDiagnose.Report::class.java,
                TimeDiagnose.Report::class.java.canonicalName
            )
            it.register(
                MemoryDiagnose.Report::class.java,
                MemoryDiagnose.Report::class.java.canonicalName
            )
            it.register(
                DualscreenDiagnose.Report::class.java,
                DualscreenDiagnose.Report::class.java.canonicalName
            )
            it.register(
                DefectivePixelDiagnose.Report::class.java,
                DefectivePixelDiagnose.Report::class.java.canonicalName
            )
            it.register(
                LightDiagnose.Report::class.java,
                LightDiagnose.Report::class.java.canonicalName
            )
            it.register(
                KeyboardDiagnose.Report::class.java,
                KeyboardDiagnose.Report::class.java.canonicalName
            )
            it.register(
                DeviceInfoDiagnose.Report::class.java,
                DeviceInfoDiagnose.Report::class.java.canonicalName
            )
            it.register(
                TouchScreenDiagnose.Report::class.java,
                TouchScreenDiagnose.Report::class.java.canonicalName
            )
            it.register(
                NetworkDiagnose.Report::class.java,
                NetworkDiagnose.Report::class.java.canonicalName
            )
            it.register(
                BluetoothDiagnose.Report::class.java,
                BluetoothDiagnose.Report::class.java.canonicalName
            )
            it.register(
                SoundDiagnose.Report::class.java,
                SoundDiagnose.Report::class.java.canonicalName
            )
            it.register(
                BrightnessDiagnose.Report::class.java,
                BrightnessDiagnose.Report::class.java.canonicalName
            )
        }
        (applicationContext as App).moshi.newBuilder()
            .add(reportFactory)
            .add(topFactory)
            .build()
    }
    /**
     * Source of the run id: every Start press creates one HardwareDiagnose with
     * idProvider.nextId().
     */
    val idProvider: HardwareDiagnoseIdProvider by lazy {
        HardwareDiagnoseIdProvider()
    }

    /**
     * Hands the activity, typed as AppCompatActivity, to FragmentDialogs.showAsDialog in the row
     * click handlers.
     */
    val activity: AppCompatActivity
        get() = this

    /**
     * Each row container wraps its view lazily because findViewById only finds views after
     * setContentView. The first access happens in setupItems, which onCreate calls after the
     * layout is set.
     */
    private val layoutTime by lazy { TimeDiagnoseLayoutContainer(findViewById<View>(R.id.layout_time)) }
    private val layoutMemory by lazy { MemoryDiagnoseLayoutContainer(findViewById<View>(R.id.layout_memory)) }
    private val layoutDevice by lazy { DeviceInfoDiagnoseLayoutContainer(findViewById<View>(R.id.layout_device)) }
    private val layoutDualscreen by lazy { DualscreenDiagnoseLayoutContainer(findViewById<View>(R.id.layout_dualscreen)) }
    private val layoutKeyboard by lazy { KeyboardDiagnoseLayoutContainer(findViewById<View>(R.id.layout_keyboard)) }
    private val layoutTouchScreen by lazy { TouchScreenDiagnoseLayoutContainer(findViewById<View>(R.id.layout_touch_screen)) }
    private val layoutBluetooth by lazy { BluetoothDiagnoseLayoutContainer(findViewById<View>(R.id.layout_bluetooth)) }
    private val layoutNetwork by lazy { NetworkDiagnoseLayoutContainer(findViewById<View>(R.id.layout_network)) }
    private val layoutSound by lazy { SoundDiagnoseLayoutContainer(findViewById<View>(R.id.layout_sound)) }
    private val layoutBrightness by lazy { BrightnessDiagnoseLayoutContainer(findViewById<View>(R.id.layout_brightness)) }
    private val layoutDefectivePixel by lazy { DefectivePixelDiagnoseLayoutContainer(findViewById<View>(R.id.layout_defective_pixel)) }
    private val layoutLight by lazy { LightDiagnoseLayoutContainer(findViewById<View>(R.id.layout_light)) }

    /**
     * Order matters here. The layout must exist before any lazy row is touched, and setupItems
     * must assign layoutAll and testProjectToItemViewMap before the lines after it read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hardware_diagnose)

        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        findViewById<Button>(R.id.btn_start).also {
            it.visibility = View.VISIBLE
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        setupItems()
        layoutAll.containerView?.visibility = View.VISIBLE
        // Every row's checkbox is made visible; containerView!! throws if a row container has no
        // view.
        testProjectToItemViewMap.entries.forEach { (_, view) ->
            view.containerView!!.findViewById<CheckBox>(R.id.cb).visibility = View.VISIBLE
        }
        // Starts with select-all off and four rows ticked: device info, network, Bluetooth and
        // defective pixel.
        initDefaultSelection()
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so the unsent-report prompt covers it as
     * well.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds the project-id map, gives every row its label and a standalone click handler, and
     * wires Start and select-all. It must run before any use of the two lateinit fields. Map keys
     * must be distinct, because mapOf keeps only the last pair for a repeated key, and that would
     * drop a row from select-all, progress and reset.
     */
    private fun setupItems() {
        layoutAll = SelectAllLayoutContainer(findViewById<View>(R.id.layout_all))

        // keys are the diagnose project ids
        testProjectToItemViewMap = mapOf(
            5 to layoutTime,
            6 to layoutMemory,
            7 to layoutDevice,
            13 to layoutDualscreen,
            12 to layoutKeyboard,
            14 to layoutTouchScreen,
            3 to layoutNetwork,
            4 to layoutBluetooth,
            8 to layoutSound,
            BrightnessDiagnose.BRIGHTNESS to layoutBrightness,
            10 to layoutDefectivePixel,
            11 to layoutLight
        )

        // Start reads the ticks at click time, so changes made between runs apply on the next
        // press.
        findViewById<Button>(R.id.btn_start).setOnClickListener {
            runDiagnose()
        }


        layoutAll.findView<TextView>(R.id.tv).text = "全选"

        // time
        layoutTime.setText("时间")
        // Tapping a row runs only that diagnose, outside HardwareDiagnose. Some rows open a
        // fragment as a tagged dialog; others call the diagnose's start() directly.
        layoutTime.setOnClickListener {
            FragmentDialogs.showAsDialog(activity, TimeDiagnoseFragment(), "time")
        }

        // defective pixel
        layoutDefectivePixel.setText("屏幕坏点")
        layoutDefectivePixel.setOnClickListener {
            DefectivePixelDiagnose(this).start()
        }

        // memory
        layoutMemory.setText("内存")
        layoutMemory.setOnClickListener {
            FragmentDialogs.showAsDialog(activity, MemoryDiagnoseFragment(), "memory")
        }
        // device
        layoutDevice.setText("设备信息")
        layoutDevice.setOnClickListener {
            FragmentDialogs.showAsDialog(activity, DeviceInfoFragment(), "device")
        }

        // dualscreen
        layoutDualscreen.setText("主副屏")
        // Below Jelly Bean the dual-screen row is hidden and gets no click handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layoutDualscreen.setOnClickListener {
                DualscreenDiagnose(this).start()
            }
        } else {
            layoutDualscreen.containerView?.visibility = View.GONE
        }

        layoutTouchScreen.setText("触摸屏")
        layoutTouchScreen.setOnClickListener {
            TouchScreenDiagnose(this).start()
        }

        // network
        layoutNetwork.setText("网络")
        layoutNetwork.setOnClickListener {
            FragmentDialogs.showAsDialog(activity, NetworkDiagnoseFragment(), "network")
        }

        // bluetooth
        layoutBluetooth.setText("蓝牙")
        layoutBluetooth.setOnClickListener {
            FragmentDialogs.showAsDialog(activity, BluetoothDiagnoseFragment(), "bluetooth")
        }

        // sound
        layoutSound.setText("声音")

        layoutSound.setOnClickListener {
            SoundDiagnose(this).start()
        }

        // brightness
        layoutBrightness.setText("亮度")
        layoutBrightness.setOnClickListener {
            BrightnessDiagnose(this).start()
        }

        // light
        layoutLight.setText("呼吸灯")
        layoutLight.setOnClickListener {
            FragmentDialogs.showAsDialog(activity, LightDiagnoseFragment(), "light")
        }

        // keyboard
        layoutKeyboard.setText("键盘")
        // Unlike the other direct starts, KeyboardDiagnose.start() returns a value whose
        // subscribe() is called here with no handlers.
        layoutKeyboard.setOnClickListener {
            KeyboardDiagnose(this).start().subscribe()
        }

        // select-all
        layoutAll.setOnCheckedChange { _, isChecked ->
            val itemsChecked = testProjectToItemViewMap.entries.fold(mutableMapOf<Int, DiagnoseItem>()) { acc, entry ->
                if (entry.value.isChecked) {
                    // The fold gathers the ticked rows keyed by project id; only the count is used
                    // below.
                    acc.also {
                        it[entry.key] = entry.value
                    }
                } else {
                    acc
                }
            }

            // Three cases by count. With all 12 rows ticked, turning select-all off clears every
            // row. With none ticked, turning it on ticks every row. Any other count, such as the 4
            // rows of the default selection, ticks every row and select-all whatever isChecked is.
            // All ticked with select-all on, or none ticked with it off, changes nothing.
            val size = itemsChecked.size
            if (size == testProjectToItemViewMap.size) {
                if (!isChecked) {
                    testProjectToItemViewMap.values.forEach {
                        it.setChecked(false)
                    }
                }
            } else if (size == 0) {
                if (isChecked) {
                    testProjectToItemViewMap.values.forEach {
                        it.setChecked(true)
                    }
                }
            } else {
                testProjectToItemViewMap.values.forEach { it.setChecked(true) }
                layoutAll.setChecked(true)
            }
        }
    }

    /**
     * Clears select-all before ticking the default rows, leaving the partial selection that the
     * select-all handler treats as "tick everything" on its next change.
     */
    private fun initDefaultSelection() {
        layoutAll.setChecked(false)
        listOf(
            layoutDevice, layoutNetwork, layoutBluetooth, layoutDefectivePixel
        ).forEach {
            it.setChecked(true)
        }
    }

    /**
     * Runs every ticked diagnose as one HardwareDiagnose. Per-item progress updates the rows, and
     * the combined report unlocks sending.
     */
    private fun runDiagnose() {
        val diagnose = HardwareDiagnose(idProvider.nextId())

        // Subscribed before execute() so progress emitted during the run reaches showItemResult on
        // the main thread; doFinally disposes it.
        val progressDisposable = diagnose.observeProgress()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showItemResult(it) }

        // Only ticked rows are added; with nothing ticked, the HardwareDiagnose receives an empty
        // list.
        val diagnoseArr = collectEnabledDiagnoses()
        diagnose.addDiagnoses(diagnoseArr)

        // The doOnSubscribe steps run on the thread that calls subscribeBy, the main thread here,
        // since observeOn only moves emissions; that is why they may touch views.
        val resultSingle = diagnose.execute()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { findViewById<Button>(R.id.btn_start).isEnabled = false }
            .doOnSubscribe { setState(DiagnoseViewState.PROGRESS) }
            .doOnSubscribe { testProjectToItemViewMap.values.forEach { it.checkBox.visibility = View.GONE } }
            .doOnSubscribe { _ ->
                val executedItems = diagnose.diagnoses.map { it.project }
                // Rows whose project is not among this run's diagnoses get an ItemResultPending
                // progress state.
                testProjectToItemViewMap.entries.forEach { (project, itemView) ->
                    if (!executedItems.contains(project)) {
                        itemView.showProgress(
                            HardwareDiagnose.Progress(
                                project,
                                HardwareDiagnose.Progress.ProgressState.ItemResultPending()
                            )
                        )
                    }
                }
            }
            .doFinally {
                // doFinally runs after both success and error, so Start is re-enabled and the
                // progress subscription ends either way.
                findViewById<Button>(R.id.btn_start).isEnabled = true
                progressDisposable.dispose()
            }

        // subscribeBy takes onError first, then onSuccess.
        resultSingle.subscribeBy({
            it.printStackTrace()
            slsLogger.log("error", "execute hardware diagnose failed, ${it.toString()}")
            makeToast(it.toString()).show()
            // The run is over: ticking and Start come back for another run.
            setState(DiagnoseViewState.START_BUTTON)
            testProjectToItemViewMap.values.forEach { it.checkBox.visibility = View.VISIBLE }
        }, { report ->
            run {
                // On success the title shows the send button and the result area replaces the
                // checkboxes; the report stays unsent until btn_send completes.
                setState(DiagnoseViewState.SEND_BUTTON)
                setSection(ResultSection.RESULT)

                // report.pass picks the final label, shown green on pass and red otherwise.
                if (report.pass) {
                    findViewById<TextView>(R.id.tv_final_result).text = "通过"
                    findViewById<TextView>(R.id.tv_final_result).setTextColor(Color.GREEN)
                } else {
                    findViewById<TextView>(R.id.tv_final_result).text = "失败"
                    findViewById<TextView>(R.id.tv_final_result).setTextColor(Color.RED)
                }

                // The listener is replaced on every run, so the button sends the latest report;
                // userId!! throws when no user is logged in.
                findViewById<Button>(R.id.btn_send).setOnClickListener {
                    val deviceInfo = DeviceInfoProvider.getDeviceInfo(this)
                    val userId = loginManager.userId!!

                    // The conflict check runs on an io thread and shows the progress title on
                    // subscribe; its result decides whether to send directly or ask first.
                    val checkStockRecordSingle =
                        checkStockRecordConflictOnServer(userId, deviceInfo)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe { setState(DiagnoseViewState.PROGRESS) }


                    // On a failed check the send button comes back, so the user can retry.
                    checkStockRecordSingle.subscribeBy({
                        it.printStackTrace()
                        slsLogger.log("error", it.toString())
                        makeToast("发送异常: ${it.message}").show()
                        setState(DiagnoseViewState.SEND_BUTTON)
                    }, { (success) ->
                        if (success) {
                            // The first component of the conflict response is the flag; when it is
                            // true the report is sent without asking.
                            val resultReportSingle = sendReportToServer(userId, report, deviceInfo)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                            resultReportSingle.subscribeBy({
                                it.printStackTrace()
                                slsLogger.log("error", it.toString())
                                makeToast("发送异常: ${it.message}").show()
                                setState(DiagnoseViewState.SEND_BUTTON)
                            }, {
                                makeToast(describeSendResult(it)).show()
                                // The server's own success flag, separate from the HTTP status,
                                // picks the next state. True shows the checkboxes again, resets
                                // every row and returns to Start; false keeps the send button for
                                // a retry.
                                if (it.success) {
                                    setState(DiagnoseViewState.START_BUTTON)
                                    setSection(ResultSection.CHECK_BOX)
                                    testProjectToItemViewMap.values.forEach { it.checkBox.visibility = View.VISIBLE }
                                    resetItems()
                                }
                                else setState(DiagnoseViewState.SEND_BUTTON)
                            })
                        } else {
                            // When the flag is false, this dialog either sends anyway through the
                            // same send path or goes back to the send button.
                            AlertDialog.Builder(this)
                                .setMessage("该设备已经存在出库记录")
                                .setPositiveButton("仍然发送") { _, _ ->
                                    val resultReportSingle = sendReportToServer(userId, report, deviceInfo)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                    resultReportSingle.subscribeBy({
                                        it.printStackTrace()
                                        slsLogger.log("error", it.toString())
                                        makeToast("发送异常: ${it.message}").show()
                                        setState(DiagnoseViewState.SEND_BUTTON)
                                    }, {
                                        makeToast(describeSendResult(it)).show()
                                        if (it.success) {
                                            setState(DiagnoseViewState.START_BUTTON)
                                            setSection(ResultSection.CHECK_BOX)
                                            testProjectToItemViewMap.values.forEach { it.checkBox.visibility = View.VISIBLE }
                                            resetItems()
                                        }
                                        else setState(DiagnoseViewState.SEND_BUTTON)
                                    })
                                }
                                .setNegativeButton("取消") { _, _ -> setState(DiagnoseViewState.SEND_BUTTON) }
                                .show()
                        }
                    })


                }
            }
        })
    }

    /**
     * Progress for a project id that is not in the map is ignored.
     */
    private fun showItemResult(progress: HardwareDiagnose.Progress) {
        testProjectToItemViewMap[progress.project]?.let { it.showProgress(progress) }
    }

    /**
     * Clears every row's shown result after a successful send.
     */
    private fun resetItems() {
        return testProjectToItemViewMap.values.forEach {it.reset()}
    }

    /**
     * Runs synchronously wherever it is subscribed (io above). It builds a Retrofit copy whose
     * Moshi converter uses this activity's moshi, so report subtypes carry their "class" label,
     * and it wraps the single report in a list.
     */
    private fun sendReportToServer(
        userId: String,
        report: HardwareDiagnose.Report,
        deviceInfo: DeviceInfo
    ): Single<ServerApi.SendReportResponse> = Single.fromCallable {
        retrofit.newBuilder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(ServerApi::class.java)
            .sendReport(
                ServerApi.SendReportRequest(
                    userId,
                    listOf(report),
                    deviceInfo
                )
            )
    }.map { it.execute() }.map { response ->
        if (response.isSuccessful) {
            // A non-2xx response throws and reaches onError; a null body also fails, because
            // RxJava 2's map rejects null.
            response.body()
        } else {
            throw IllegalStateException("failed ${response}")
        }
    }

    /**
     * Same request pattern as sendReportToServer: synchronous execute, and a throw on a non-2xx
     * status or a null body.
     */
    private fun checkStockRecordConflictOnServer(
        userId: String,
        deviceInfo: DeviceInfo
    ): Single<ServerApi.CheckStockRecordConflictResponse> = Single.fromCallable {
        retrofit.newBuilder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(ServerApi::class.java)
            .checkStockRecord(
                ServerApi.CheckStockRecordConflictRequest(
                    userId,
                    deviceIdentifier = if (deviceInfo.sabaoSerial.isNullOrBlank() || deviceInfo.sabaoSerial == "unknown") {
                        // Falls back to serial when sabaoSerial is null, blank or the literal
                        // "unknown". For example, sabaoSerial "unknown" sends serial, while
                        // sabaoSerial "X1" sends "X1".
                        deviceInfo.serial
                    } else {
                        deviceInfo.sabaoSerial
                    }
                )
            )
    }.map { it.execute() }.map { response ->
        if (response.isSuccessful) {
            response.body()
        } else {
            throw IllegalStateException("failed ${response}")
        }
    }

    /**
     * Builds the toast text; a failure includes the server's msgNo and message.
     */
    private fun describeSendResult(it: ServerApi.SendReportResponse) = "${
    if (it.success) {
        "发送成功"
    } else {
        "发送失败, ${it.msgNo}: ${it.message}"
    }
    }"

    /**
     * Assigned in setupItems; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var testProjectToItemViewMap: Map<Int, DiagnoseItem>

    private lateinit var layoutAll: SelectAllLayoutContainer

    /**
     * Creates a new diagnose for each ticked row on every call, in this fixed order rather than
     * map order.
     */
    private fun collectEnabledDiagnoses(): List<DiagnoseTask> {
        val list = mutableListOf<DiagnoseTask>()

        if (layoutTime.isChecked) {
            list.add(TimeDiagnose(this))
        }
        if (layoutMemory.isChecked) {
            list.add(MemoryDiagnose(this))
        }
        if (layoutDevice.isChecked) {
            list.add(DeviceInfoDiagnose(this))
        }
        if (layoutDualscreen.isChecked) {
            list.add(DualscreenDiagnose(this))
        }
        if (layoutTouchScreen.isChecked) {
            list.add(TouchScreenDiagnose(this))
        }

        if (layoutNetwork.isChecked) {
            list.add(NetworkDiagnose(this))
        }
        if (layoutBluetooth.isChecked) {
            // The default adapter is null on devices without Bluetooth, and it is passed through
            // as is.
            list.add(BluetoothDiagnose(this, BluetoothAdapter.getDefaultAdapter()))
        }
        if (layoutSound.isChecked) {
            list.add(SoundDiagnose(this))
        }
        if (layoutBrightness.isChecked) {
            list.add(BrightnessDiagnose(this))
        }

        if (layoutDefectivePixel.isChecked) {
            list.add(DefectivePixelDiagnose(this))
        }
        if (layoutLight.isChecked) {
            // The light diagnose takes a default Config rather than the activity.
            list.add(LightDiagnose(LightDiagnose.Config.Builder().build()))
        }
        if (layoutKeyboard.isChecked){
            list.add(KeyboardDiagnose(this))
        }

        return list
    }

    /**
     * Only the send-button state guards leaving. The dialog's negative button leaves and discards
     * the report; the positive one just closes the dialog.
     */
    override fun onBackPressed() {
        if (currentState == DiagnoseViewState.SEND_BUTTON) {
            AlertDialog.Builder(this)
                .setMessage("还有未发送的报告")
                .setNegativeButton("废弃") { _, _ -> super.onBackPressed() }
                .setPositiveButton("取消") { _, _ -> }
                .show()
        } else {
            super.onBackPressed()
        }
    }

    enum class DiagnoseViewState {
        START_BUTTON,
        PROGRESS,
        SEND_BUTTON
    }

    /**
     * Derives the state from the title flipper's child index: 0 start, 1 progress, 2 send. Any
     * other index throws, so the layout's child order must match setState.
     */
    val currentState: DiagnoseViewState
        get() {
            val flipper = findViewById<ViewFlipper>(R.id.flipper_title)
            return when (flipper.displayedChild) {
                0 -> DiagnoseViewState.START_BUTTON
                1 -> DiagnoseViewState.PROGRESS
                2 -> DiagnoseViewState.SEND_BUTTON
                else -> throw IllegalArgumentException("no such view: ${flipper.displayedChild}")
            }
        }


    /**
     * Writes the same index mapping that currentState reads; the index is explicit here,
     * independent of the enum's order.
     */
    fun setState(value: DiagnoseViewState) {
        when (value) {
            DiagnoseViewState.START_BUTTON -> findViewById<ViewFlipper>(R.id.flipper_title).displayedChild =
                0
            DiagnoseViewState.PROGRESS -> findViewById<ViewFlipper>(R.id.flipper_title).displayedChild =
                1
            DiagnoseViewState.SEND_BUTTON -> findViewById<ViewFlipper>(R.id.flipper_title).displayedChild =
                2
        }
    }

    enum class ResultSection {
        CHECK_BOX,
        RESULT
    }

    /**
     * Child 0 of flipper_all is the checkbox area and child 1 is the result area.
     */
    fun setSection(value: ResultSection) {
        when (value) {
            ResultSection.CHECK_BOX -> findViewById<ViewFlipper>(R.id.flipper_all).displayedChild =
                0
            ResultSection.RESULT -> findViewById<ViewFlipper>(R.id.flipper_all).displayedChild =
                1
        }
    }
}
