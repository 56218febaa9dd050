/*
 * Binds a diagnosis row's views to progress updates: showProgress checks the project number,
 * writes the StatusMapper status and colour into tv_status, and for a passed or failed state shows
 * the report's extra text in the report block. reset clears the status and hides that block. Every
 * view lookup goes through getCachedView, which finds each id once under the root view and keeps
 * it in a lazily made map.
 */
package me.raid.hardwarediagnose.hardware.bluetooth

import android.support.annotation.IdRes
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import me.raid.hardwarediagnose.R.id.cb
import me.raid.hardwarediagnose.R.id.layout_extra
import me.raid.hardwarediagnose.R.id.layout_report
import me.raid.hardwarediagnose.R.id.tv
import me.raid.hardwarediagnose.R.id.tv_status
import me.raid.hardwarediagnose.hardware.DiagnoseItem
import me.raid.hardwarediagnose.hardware.HardwareDiagnose
import me.raid.hardwarediagnose.hardware.HardwareDiagnose.Progress.ProgressState
import me.raid.hardwarediagnose.hardware.StatusMapper
import me.raid.hardwarediagnose.widget.LabelAndContentView

internal class BluetoothDiagnoseLayoutContainer(private val view: View) : DiagnoseItem {
    /**
     * Kept above checkBox and textView because initializers run in order, so a later = null would
     * drop the map their lookups filled.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * A missing id gives null, and the cast then throws while the object is built.
     */
    private val checkBox: CheckBox = getCachedView(cb) as CheckBox
    private val textView: TextView = getCachedView(tv) as TextView


    override fun getCheckBox(): CheckBox = checkBox

    override fun getTextView(): TextView = textView

    override fun getView(): View = view

    override val containerView: View
        get() = view

    override fun showProgress(progress: HardwareDiagnose.Progress) {
        // Any other project number throws IllegalArgumentException before a view changes.
        require(progress.project == 4) {
            "project not match, " +
                    "expected: 4, " +
                    "actual: ${progress.project}"
        }
        val (status, color) = StatusMapper.map(progress.state)
        (getCachedView(tv_status) as TextView).text = status
        (getCachedView(tv_status) as TextView).setTextColor(color)
        // Other states change only the status line and leave the report block as it was.
        when (val state = progress.state) {
            is ProgressState.FailedState -> {
                // A report of another type throws ClassCastException.
                showExtraReport(state.report as BluetoothDiagnose.Report)
            }
            is ProgressState.PassedState -> {
                showExtraReport(state.report as BluetoothDiagnose.Report)
            }
            else -> Unit
        }
    }

    override fun reset() {
        (getCachedView(tv_status) as TextView).text = ""
        // Hides the whole report container; showExtraReport shows it again.
        hideReport()
    }

    private fun showExtraReport(report: BluetoothDiagnose.Report) {
        (getCachedView(layout_report) as LinearLayout).visibility = View.VISIBLE
        val labelAndContentView = getCachedView(layout_extra) as LabelAndContentView
        labelAndContentView.setContent(report.extra)
    }

    private fun hideReport() {
        val reportContainer = getCachedView(layout_report) as LinearLayout
        reportContainer.visibility = View.GONE
    }

    private fun getCachedView(@IdRes id: Int): View? {
        val viewIdToView = viewCache ?: HashMap<Int, View>().also {
            viewCache = it
        }
        // An id that is not found is not cached and is looked up again on each call.
        return viewIdToView[id] ?: view.findViewById<View>(id)?.apply {
            viewIdToView[id] = this
        }
    }
}
