/*
 * Loads the guide table once in onCreate and makes one radio button per problem. A choice runs
 * showGuide, which fills the suspicion rows, starts the timer and enables submit. Submitting reads
 * the ticked rows back through report(), which matches each row to its suspicion by child
 * position, so showGuide must have run first. submit then posts the report on the io thread and
 * toasts the outcome. The lazily built moshi both reads the asset and writes the upload.
 */
package me.raid.hardwarediagnose.support

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.RadioButton
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_hardware_support.*
import kotlinx.android.synthetic.main.item_support_suspicion.view.*
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.api.ServerApi
import me.raid.hardwarediagnose.diagnose.DiagnoseReport
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfoProvider
import me.raid.hardwarediagnose.util.loginManager
import me.raid.hardwarediagnose.util.moshi
import me.raid.hardwarediagnose.util.RuntimeJsonAdapterFactory
import me.raid.hardwarediagnose.util.retrofit
import me.raid.hardwarediagnose.util.showToast
import okio.Okio
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * 硬件支持: the support guide for this device's model, read from the asset support_guide.json (SupportBean
 * rows under each model name, or under "default" for a model that has none of its own) and grouped into one
 * SupportGuide per problem. The user picks a problem, ticks the suspicions that solved it, adds a note and
 * submits; the HardwareSupportReport goes to the server's api/device/upload.
 */
class HardwareSupportActivity : AppCompatActivity() {

    /**
     * Reports are written with a "class" field holding their canonical class name, as the hardware test's are.
     */
    private val moshi: Moshi by lazy {
        // Two factories are needed because two base types take part: HardwareSupportReport is
        // written as a DiagnoseReport, and HardwareSupportReport.Report through the
        // StandardDiagnoseReport adapter, each with its own "class" label. The same instance reads
        // support_guide.json, whose SupportBean rows are of neither base type.
        moshi().newBuilder()
            .add(RuntimeJsonAdapterFactory(StandardDiagnoseReport::class.java, "class")
                .also { it.register(HardwareSupportReport.Report::class.java, HardwareSupportReport.Report::class.java.canonicalName) })
            .add(RuntimeJsonAdapterFactory(DiagnoseReport::class.java, "class")
                .also { it.register(HardwareSupportReport::class.java, HardwareSupportReport::class.java.canonicalName) })
            .build()
    }

    private val model: String by lazy {
        // The vendor model wins; when it is null or empty the plain model is used, and that name
        // keys both the guide table lookup and the report.
        DeviceInfoProvider.getDeviceInfo(this).let { if (it.sabaoModel.isNullOrEmpty()) it.model else it.sabaoModel }
    }

    /**
     * Filled in onCreate; the guide at position i belongs to the radio button with id i + 1.
     */
    lateinit var guides: List<SupportGuide>
    /**
     * Null until a problem is chosen; the submit button stays disabled until then, so the guide!!
     * in report() does not fail.
     */
    private var guide: SupportGuide? = null
    private var startTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hardware_support)
        setSupportActionBar(tool_bar)
        supportActionBar?.title = "硬件支持"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        guides = loadGuides()
        // Ids start at 1 so the listener below can index guides with checkedId - 1.
        guides.forEachIndexed { i, guide ->
            rg_problem.addView(RadioButton(this).apply { id = i + 1; text = guide.problemDesc })
        }
        rg_problem.setOnCheckedChangeListener { _, checkedId -> showGuide(guides[checkedId - 1]) }
        btn_submit.setOnClickListener { submit() }
        btn_submit.isEnabled = false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun loadGuides(): List<SupportGuide> {
        val type = Types.newParameterizedType(Map::class.java, String::class.java,
            Types.newParameterizedType(List::class.java, SupportBean::class.java))
        val table = moshi.adapter<Map<String, List<SupportBean>>>(type)
            .fromJson(Okio.buffer(Okio.source(assets.open("support_guide.json"))))!!
        // Falls back to "default" only when the model has no entry; getValue throws if "default"
        // is missing too. Sorting before groupBy orders both the problems (by their lowest index,
        // since groupBy keeps first appearance) and the rows within each. E.g. rows with index 1
        // B, 2 A, 3 A give guides B then A, with A holding rows 2 and 3 and its spec taken from
        // row 2.
        return (table[model] ?: table.getValue("default"))
            .sortedBy { it.index }
            .groupBy { it.problem }
            .map { (problem, rows) ->
                SupportGuide(model, problem, rows.first().spec, rows.map { SupportGuide.Suspicion(it.suspicion, it.inspection, it.conclusion) })
            }
    }

    private fun showGuide(guide: SupportGuide) {
        this.guide = guide
        // Each new choice restarts the timer, so testStartTime is when the last problem was
        // picked.
        startTime = System.currentTimeMillis()
        tv_spec.text = guide.spec
        layout_suspicions.removeAllViews()
        guide.suspicions.forEach {
            // Rows are added in suspicion order, and report() relies on child i of
            // layout_suspicions being suspicions[i].
            val row = layoutInflater.inflate(R.layout.item_support_suspicion, layout_suspicions, false)
            row.cb_solved.text = it.desc
            // A null step or solution leaves its text view empty instead of showing the prefix
            // alone.
            row.tv_steps.text = it.steps?.let { steps -> "排查: $steps" }
            row.tv_solution.text = it.solution?.let { solution -> "解决办法: $solution" }
            layout_suspicions.addView(row)
        }
        btn_submit.isEnabled = true
    }

    /**
     * The report of the chosen problem: one solved flag per suspicion; it passes when any of them solved it.
     */
    fun report(): HardwareSupportReport {
        val guide = guide!!
        val details = guide.suspicions.mapIndexed { i, suspicion ->
            HardwareSupportReport.Report.Info.Detail(suspicion, layout_suspicions.getChildAt(i).cb_solved.isChecked)
        }
        // E.g. three suspicions with two ticked give qualifiedNumber 2, testResult 1 and a passing
        // Report; none ticked gives 0, 0 and a failing one.
        val solved = details.count { it.solved }
        val note = et_note.text.toString()
        return HardwareSupportReport(
            orderNo = "",
            qualifiedNumber = solved,
            testStartTime = startTime,
            testEndTime = System.currentTimeMillis(),
            testResult = if (solved > 0) 1 else 0,
            note = note,
            reports = listOf(HardwareSupportReport.Report(solved > 0,
                HardwareSupportReport.Report.Info(guide.problemDesc, note, model, details)))
        )
    }

    @SuppressLint("CheckResult")
    private fun submit() {
        // Built on the main thread before the switch to io, because it reads the checkboxes and
        // the note.
        val report = report()
        btn_submit.isEnabled = false
        // A Retrofit service is built for each submit with this activity's moshi, so the reports
        // carry their labels; a missing user id is sent as an empty string.
        Single.fromCallable {
            retrofit.newBuilder()
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(ServerApi::class.java)
                .sendReport(ServerApi.SendReportRequest(loginManager().userId ?: "", listOf(report),
                    DeviceInfoProvider.getDeviceInfo(this)))
                .execute()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { btn_submit.isEnabled = true }
            .subscribe({ response ->
                val body = response.body()
                // A body whose success is false shows its msgNo and message. With no body, as on a
                // non-2xx answer, the HTTP code and message are shown instead. The button comes
                // back after either outcome, errors included.
                showToast(if (body != null && body.success) "发送成功"
                    else "发送失败, ${body?.msgNo ?: response.code()}: ${body?.message ?: response.message()}")
            }, { showToast("发送失败, $it") })
    }
}
