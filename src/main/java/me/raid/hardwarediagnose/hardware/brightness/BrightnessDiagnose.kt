package me.raid.hardwarediagnose.hardware.brightness

import android.app.AlertDialog
import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.reactivex.Single
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport

/**
 * Runs a manual brightness check: it opens BrightnessDialog and, once that dialog is dismissed,
 * asks the user whether brightness looked normal. It turns the answer into a Report that the
 * returned Single emits once.
 */
class BrightnessDiagnose(private val context: Context) : DiagnoseTask {
    override fun diagnose(): Single<Report> {
        // The dialog is shown as soon as diagnose is called, not when the Single is
        // subscribed.
        val brightnessDialog = BrightnessDialog(context).apply {
            show()
        }
        return Single.create<Report> { emitter ->
            brightnessDialog.setOnDismissListener {
                // The question cannot be cancelled, so it closes only through one of its two
                // buttons, and each of them emits a Report.
                AlertDialog.Builder(context)
                        .setTitle("亮度测试")
                        .setMessage("亮度正常吗?")
                        .setPositiveButton("是的") { _, _ ->
                            emitter.onSuccess(Report(pass = true))
                        }
                        .setNegativeButton("不是") { _, _ ->
                            emitter.onSuccess(Report(pass = false))
                        }
                        .setCancelable(false)
                        .create()
                        .show()
            }
        }
    }

    override fun getProject(): Int {
        return BRIGHTNESS
    }

    @JsonClass(generateAdapter = true)
    data class Report(@Json(name = "pass") val pass: Boolean,
                      @Json(name = "title") override val title: String = "Brightness",
                      @Json(name = "testProject") override val project: Int = BRIGHTNESS,
                      @Json(name = "testResult") override val result: Int = if (pass) 1 else 0) : StandardDiagnoseReport

    companion object {
        const val BRIGHTNESS = 9
    }
}
