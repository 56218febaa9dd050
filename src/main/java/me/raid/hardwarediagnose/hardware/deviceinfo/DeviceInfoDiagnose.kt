/*
 * Runs the device-info check as a DiagnoseTask. diagnose shows a dialog that cannot be cancelled
 * and completes its Single with a Report once either button is pressed: positive sets pass to true
 * and negative sets it to false. Both buttons attach freshly gathered DeviceInfo.
 */
package me.raid.hardwarediagnose.hardware.deviceinfo

import android.content.Context
import io.reactivex.Single
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport

class DeviceInfoDiagnose(
        private val context: Context
) : DiagnoseTask {

    /**
     * Matches the default project value of 7 in Report below.
     */
    override fun getProject(): Int = 7

    override fun diagnose(): Single<out Report> {
        // Single.create runs this block on each subscription, so every subscriber gets its own
        // dialog; only a button click completes the emitter.
        return Single.create<Report> { emitter ->
            val dialog = DeviceInfoDiagnoseDialog(context)
            dialog.setOnPositiveClickListener {
                // Device info is read when the button is clicked, not when the dialog opens.
                val report = Report(true, DeviceInfoProvider.getDeviceInfo(dialog.context))
                emitter.onSuccess(report)
            }
            dialog.setOnNegativeClickListener {
                val report = Report(false, DeviceInfoProvider.getDeviceInfo(dialog.context))
                emitter.onSuccess(report)
            }
            // Without this, back or an outside touch could dismiss the dialog with no button
            // click, leaving the Single without a result.
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    /**
     * result is derived from pass unless given: pass true gives 1, false gives 0.
     */
    @JsonClass(generateAdapter = true)
    data class Report(
            @Json(name = "pass") val pass: Boolean,
            @Json(name = "info") val deviceInfo: DeviceInfo,
            @Json(name = "title") override val title: String = "Device Info",
            @Json(name = "testProject") override val project: Int = 7,
            @Json(name = "testResult") override val result: Int
                = if (pass) 1 else 0
    ) : StandardDiagnoseReport

    companion object
}
