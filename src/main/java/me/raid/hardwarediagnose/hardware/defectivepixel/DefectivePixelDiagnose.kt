package me.raid.hardwarediagnose.hardware.defectivepixel

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import com.squareup.moshi.Json
import io.reactivex.Single
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.util.WindowUiHelper

/**
 * Defective pixel test: the screen is filled with one solid colour after another, each tap showing
 * the next; after the last one the user says whether every pixel showed right.
 */
class DefectivePixelDiagnose(private val context: Context) : DiagnoseTask {

    /**
     * 10 must match the Report's default project and the project of the row bound to this item.
     */
    override fun getProject(): Int = 10

    override fun diagnose(): Single<out Report> {
        // Shown when diagnose is called, full screen with the system bars hidden, as the touch test does.
        val dialog = Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen)
        val colorView = View(context)
        var index = 0
        // The first colour shows at once. Five colours take five taps: four to step through them,
        // and a fifth to close the dialog.
        colorView.setBackgroundColor(COLORS[index])
        colorView.setOnClickListener {
            index++
            if (index < COLORS.size) {
                colorView.setBackgroundColor(COLORS[index])
            } else {
                dialog.dismiss()
            }
        }
        dialog.setContentView(colorView)
        // Back cannot close the dialog and skip straight to the question.
        dialog.setCancelable(false)
        WindowUiHelper.hideSystemUi(dialog.window!!)
        dialog.show()

        // The dismiss listener is set only on subscription. The Single must therefore be
        // subscribed before the last tap, or it never emits.
        return Single.create { emitter ->
            dialog.setOnDismissListener {
                // The question cannot be cancelled either, so once it is shown the Single always
                // ends with a Report.
                AlertDialog.Builder(context)
                    .setTitle("屏幕坏点测试")
                    .setMessage("屏幕显示正常吗?")
                    .setPositiveButton("是的") { _, _ -> emitter.onSuccess(Report(pass = true)) }
                    .setNegativeButton("不是") { _, _ -> emitter.onSuccess(Report(pass = false)) }
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }
    }

    /**
     * result is derived from pass: true gives 1, false gives 0. The Json names are the upload's
     * field names.
     */
    data class Report(
        @field:Json(name = "pass") val pass: Boolean,
        @field:Json(name = "title") override val title: String = "Defective Pixel",
        @field:Json(name = "testProject") override val project: Int = 10,
        @field:Json(name = "testResult") override val result: Int = if (pass) 1 else 0
    ) : StandardDiagnoseReport

    companion object {
        val COLORS = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK)
    }
}
