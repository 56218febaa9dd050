package me.raid.hardwarediagnose.hardware.deviceinfo

import android.content.Context
import b.a.p
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import me.raid.hardwarediagnose.diagnose.base.DiagnoseTask
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport

class DeviceInfoDiagnose(
        private val context: Context
) : DiagnoseTask {

    override fun getProject(): Int = 7

    /**
     * Both dialog buttons finish the task with a report, so the stream never ends without one;
     * only the pass flag tells the two buttons apart.
     */
    override fun run(): p<out Report> {
        return p.a<Report> { emitter ->
            val dialog = DeviceInfoDiagnoseDialog(context)
            dialog.setPositiveClickListener {
                val report = Report(true, DeviceReportInfoFactory.gatherInfo(dialog.context))
                emitter.a(report)
            }
            dialog.setNegativeClickListener {
                val report = Report(false, DeviceReportInfoFactory.gatherInfo(dialog.context))
                emitter.a(report)
            }
            // The dialog cannot be cancelled, which leaves the two buttons as the only ways to
            // close it and emit a report.
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    /**
     * Project defaults to 7 to match getProject, and result is derived from pass: true gives 1,
     * false gives 0.
     */
    @JsonClass(generateAdapter = true)
    data class Report(
            @Json(name = "pass") val pass: Boolean,
            @Json(name = "info") val deviceInfo: DeviceReportInfo,
            @Json(name = "title") override val title: String = "Device Info",
            @Json(name = "testProject") override val project: Int = 7,
            @Json(name = "testResult") override val result: Int
                = if (pass) 1 else 0
    ) : StandardDiagnoseReport

    companion object
}
