package me.raid.hardwarediagnose.hardware.sound

import android.app.AlertDialog
import android.content.Context
import b.a.p
import b.a.s
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import me.raid.hardwarediagnose.diagnose.api.DiagnoseTask
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport

class SoundDiagnose(private val context: Context) : DiagnoseTask {

    /**
     * Kept equal to the Report default of 8 so reports built here and parsed ones agree.
     */
    private val projectId = 8

    override val project: Int
        get() = projectId

    @JsonClass(generateAdapter = true)
    data class Report(
        @Json(name = "pass") val pass: Boolean,
        @Json(name = "title") override val title: String = "Sound",
        @Json(name = "testProject") override val project: Int = 8,
        @Json(name = "testResult") override val result: Int = when (pass) {
            true -> 1
            false -> 0
        }
    ) :
        StandardDiagnoseReport

    override fun diagnose(): p<out Report> = SoundTestDialog(context)
        .let {
            // The dialog is shown and its ringtone starts as soon as diagnose() is called, not
            // when the result is subscribed to.
            it.show()
            s<Report> { emitter ->
                it.setOnDismissListener {
                    AlertDialog.Builder(context)
                        .setTitle("声音测试")
                        .setMessage("正常吗?")
                        .setPositiveButton("是的") { dialog, which ->
                            emitter.a(Report(true, project = project))
                        }
                        .setNegativeButton("不是") { dialog, which ->
                            emitter.a(Report(false, project = project))
                        }
                        .setCancelable(false)
                        .create()
                        .show()
                }
            }
        }
            .let {
                p.a(it)
            }


    companion object
}
