/*
 * Runs the memory check as an RxJava Single. Subscribing reads a key/value memory map, switches to
 * the main thread, and shows a MemoryDialog with the total and free sizes in megabytes. Either
 * dialog button dismisses the dialog and completes the Single with a Report. The Report's pass
 * flag records which button was pressed, and its info is the raw map. A read failure also
 * completes with success, as a failing Report carrying the error text, so this class never signals
 * an error to subscribers.
 */
package me.raid.hardwarediagnose.hardware.memory

import me.raid.hardwarediagnose.R
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.util.DataSize

class MemoryDiagnose(private val context: Context) : DiagnoseTask {
    /**
     * Returned by getProject(); the Report default for project is the same value, 6, so reports
     * built without an explicit project carry it.
     */
    private val project = 6

    private class ReportSource(private val diagnose: MemoryDiagnose) : SingleOnSubscribe<Report> {

        @SuppressLint("CheckResult")
        override fun subscribe(emitter: SingleEmitter<Report>) {
            // The dialog must be created and shown on the main thread, hence observeOn before
            // subscribing; the returned Disposable is not kept.
            MemInfo.Reader().read().observeOn(AndroidSchedulers.mainThread()).subscribe(
                ShowDialogConsumer(diagnose, emitter),
                ErrorConsumer(emitter)
            )
        }

        private class ShowDialogConsumer(
            private val diagnose: MemoryDiagnose,
            private val emitter: SingleEmitter<Report>
        ) : Consumer<Map<String, String>> {
            override fun accept(t: Map<String, String>) {
                showMemoryDialog(t)
            }

            private fun showMemoryDialog(map: Map<String, String>) {
                val memoryDialog = MemoryDialog(diagnose.context)
                // Not cancelable, so back presses and outside taps cannot close it, and only the
                // two buttons resolve the emitter.
                memoryDialog.setCancelable(false)
                memoryDialog.setOnShowListener(DialogShowListener(memoryDialog, diagnose, emitter, map))
                memoryDialog.show()
            }

            private class DialogShowListener(
                private val dialog: MemoryDialog,
                private val diagnose: MemoryDiagnose,
                private val emitter: SingleEmitter<Report>,
                private val map: Map<String, String>
            ) : DialogInterface.OnShowListener {
                /**
                 * Views are looked up here because MemoryDialog sets its content view in onCreate,
                 * which runs as part of show(). The map must contain MemTotal, while missing
                 * MemFree or Cached count as zero.
                 */
                override fun onShow(dialogInterface: DialogInterface?) {
                    dialog.findViewById<TextView>(R.id.tv_total_mem)!!.text =
                            DataSize.parse(map["MemTotal"]!!).toMegaBytes().toString()
                    dialog.findViewById<TextView>(R.id.tv_free_mem)!!.text =
                            diagnose.parseMemInfo(map).toMegaBytes().toString()
                    dialog.findViewById<Button>(R.id.btn_positive)!!.setOnClickListener {
                        dialog.dismiss()
                        emitter.onSuccess(Report(true, map))
                    }
                    dialog.findViewById<Button>(R.id.btn_negative)!!.setOnClickListener {
                        dialog.dismiss()
                        emitter.onSuccess(Report(false, map))
                    }
                }

            }
        }

        private class ErrorConsumer(private val emitter: SingleEmitter<Report>) : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                emitError(t)
            }

            private fun emitError(e: Throwable) {
                // Turns the failure into a success with pass false, an empty info map and the
                // throwable's toString as extra.
                emitter.onSuccess(Report(false, emptyMap(), e.toString()))
            }
        }

    }

    override fun getProject(): Int {
        return project
    }

    override fun diagnose(): Single<Report> {
        return Single.create(ReportSource(this))
    }

    // Free memory is reported as MemFree plus Cached.
    fun parseMemInfo(map: Map<String, String>): DataSize =
            sumSizes(map["MemFree"]?.parseSize(), map["Cached"]?.parseSize())

    /**
     * Nulls become zero bytes; the list is reversed and folded with size + acc so operands keep
     * their original order: for (MemFree, Cached) the result is MemFree + (Cached + 0).
     */
    private fun sumSizes(vararg ms: DataSize?) = ms.map { it ?: DataSize.Bytes(0) }.reversed().fold<DataSize, DataSize>(DataSize.Bytes(0)) { acc, size -> size + acc }

    private fun String.parseSize(): DataSize {
        return DataSize.parse(this)
    }

    /**
     * Serialized by the generated MemoryDiagnose_ReportJsonAdapter; result is derived from pass at
     * construction, 1 for true and 0 for false.
     */
    @JsonClass(generateAdapter = true)
    data class Report(
            @Json(name = "pass") val pass: Boolean,
            @Json(name = "info") val info: Map<String, String>,
            @Json(name = "extra") val extra: String? = null,
            @Json(name = "title") override val title: String = "Memory",
            @Json(name = "testProject") override val project: Int = 6,
            @Json(name = "testResult") override val result: Int = if (pass) 1 else 0
    ) : StandardDiagnoseReport

    companion object
}
