/*
 * Runs a keyboard check as an RxJava Single that stays pending until a person answers a dialog,
 * then emits a Report marked pass or fail. diagnose stores the subscriber's emitter in a field and
 * posts showDialog to the main thread. The dialog's button listeners later complete the Single
 * through that field, so showDialog has to run after diagnose has set it.
 */
package me.raid.hardwarediagnose.hardware.keyboard

import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport

class KeyboardDiagnose(private val context: Context) : DiagnoseTask {

    /**
     * Set again on each subscription, so the listeners complete whichever emitter was stored last.
     */
    private lateinit var emitter: SingleEmitter<Report>
    private val project: Int = 12

    override fun getProject(): Int = project

    override fun diagnose(): Single<out Report> = Single.create<Report>({
        emitter = it
        // The dialog must be shown on the main thread.
        AndroidSchedulers.mainThread().scheduleDirect { showDialog(context) }
    })

    private fun showDialog(context: Context) {
        val keyboardDiagnoseDialog = KeyboardDiagnoseDialog(context)
        keyboardDiagnoseDialog.setOnPositiveClickListener { emitter.onSuccess(Report(true)) }
        keyboardDiagnoseDialog.setOnNegativeClickListener { emitter.onSuccess(Report(false)) }
        // Without this, dismissing the dialog with back or an outside touch would leave the Single
        // with no result.
        keyboardDiagnoseDialog.setCancelable(false)
        keyboardDiagnoseDialog.show()
    }

    /**
     * result is derived from pass: true gives 1 and false gives 0. project defaults to 12, the
     * same value the task returns from getProject.
     */
    @JsonClass(generateAdapter = true)
    data class Report(@Json(name = "pass") val pass: Boolean,
                      @Json(name = "title") override val title: String = "Keyboard",
                      @Json(name = "testProject") override val project: Int = 12,
                      @Json(name = "testResult") override val result: Int = if (pass) 1 else 0
    ) : StandardDiagnoseReport

    companion object
}
