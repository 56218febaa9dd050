/*
 * Runs the touch-screen check as task 14. It opens a fullscreen drawing dialog at once. When the
 * user closes that dialog, a non-cancelable yes/no question appears, and the answer becomes the
 * Report emitted by the returned Single.
 */
package me.raid.hardwarediagnose.hardware.touch

import android.content.Context
import android.widget.Toast
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport

class TouchScreenDiagnose(private val context: Context) : DiagnoseTask {
    override fun getProject(): Int {
        return 14
    }

    override fun diagnose(): Single<out Report> {
        // The dialog is shown when diagnose is called, before anyone subscribes to the returned
        // Single.
        val dialog = TouchScreenDialog(context)
        dialog.show()

        Toast.makeText(context, "触摸屏测试", Toast.LENGTH_SHORT).show()

        return Single.create(SingleOnSubscribe<Report> { emitter ->
            dialog.setOnDismissListener {
                // Not cancelable, so once the question appears the Single ends with one of the two
                // answers.
                android.app.AlertDialog.Builder(context)
                        .setTitle("触摸屏测试")
                        .setMessage("触摸屏正常吗?")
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
        })
    }

    /**
     * result defaults to 1 when pass is true and 0 otherwise; project 14 matches getProject.
     */
    @JsonClass(generateAdapter = true)
    data class Report(
            @Json(name = "pass")
            val pass: Boolean,
            @Json(name = "title")
            override val title: String = "Touch screen",
            @Json(name = "testProject")
            override val project: Int = 14,
            @Json(name = "testResult")
            override val result: Int = if (pass) 1 else 0
    ) : StandardDiagnoseReport

    companion object
}
