/*
 * Runs the sound check as a DiagnoseTask with project id 8. diagnose() plays an alarm tone in a
 * SoundTestDialog, and after the dialog closes it asks the user whether the sound was right. The
 * answer becomes a Report whose result is 1 for yes and 0 for no, and the Single succeeds with
 * that Report.
 */
package me.raid.hardwarediagnose.hardware.sound

import android.app.AlertDialog
import android.content.Context
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport

class SoundDiagnose(private val context: Context) : DiagnoseTask {

    private val projectId = 8

    override fun getProject(): Int = projectId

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

    override fun diagnose(): Single<out Report> = SoundTestDialog(context)
        .let {
            // The dialog is shown as soon as diagnose() is called, before anything subscribes; the
            // dismiss listener is attached only on subscription.
            it.show()
            SingleOnSubscribe<Report> { emitter ->
                it.setOnDismissListener {
                    // The question dialog cannot be cancelled, so it closes only through one of
                    // its two buttons, and each button emits a Report.
                    AlertDialog.Builder(context)
                        .setTitle("声音测试")
                        .setMessage("正常吗?")
                        .setPositiveButton("是的") { dialog, which ->
                            emitter.onSuccess(Report(true, project = getProject()))
                        }
                        .setNegativeButton("不是") { dialog, which ->
                            emitter.onSuccess(Report(false, project = getProject()))
                        }
                        .setCancelable(false)
                        .create()
                        .show()
                }
            }
        }
            .let {
                Single.create(it)
            }


    companion object
}
