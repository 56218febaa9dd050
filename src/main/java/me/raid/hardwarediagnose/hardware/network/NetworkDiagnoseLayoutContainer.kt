/*
 * Binds the network row of the diagnosis list to its root view. DiagnoseItem callers get the row's
 * checkbox, label and view, and they push updates through showProgress. Each update sets the
 * status text and colour from StatusMapper. A passed state also reveals the report area and fills
 * layout_extra with the report's extra info, and reset clears the status and hides that area
 * again.
 */
package me.raid.hardwarediagnose.hardware.network

import me.raid.hardwarediagnose.R
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import me.raid.hardwarediagnose.hardware.DiagnoseItem
import me.raid.hardwarediagnose.hardware.HardwareDiagnose
import me.raid.hardwarediagnose.hardware.StatusMapper
import me.raid.hardwarediagnose.widget.LabelAndContentView

class NetworkDiagnoseLayoutContainer(private val rootView: View) : DiagnoseItem {

    override fun getCheckBox(): CheckBox = rootView.findViewById(R.id.cb)
    override fun getTextView(): TextView = rootView.findViewById(R.id.tv)
    override fun getView(): View = rootView

    override val containerView: View
        get() = rootView

    override fun showProgress(progress: HardwareDiagnose.Progress) {
        // Progress for any project other than 3 throws IllegalArgumentException, so only
        // network-task updates may be routed to this row.
        require(progress.project == 3) { "project not match, expected: 3, actual: ${progress.project}" }
        val (status, color) = StatusMapper.map(progress.state)
        (rootView.findViewById(R.id.tv_status) as TextView).text = status
        (rootView.findViewById(R.id.tv_status) as TextView).setTextColor(color)
        // Only PassedState carries a report here; other states update the status text
        // alone and leave the report area as it was.
        when (val state = progress.state) {
            is HardwareDiagnose.Progress.ProgressState.PassedState -> {
                // The cast expects a passed state here to carry a NetworkDiagnose.Report; any
                // other type throws ClassCastException.
                val report = state.report as NetworkDiagnose.Report
                showReport(report)
            }
            else -> Unit
        }
    }

    override fun reset() {
        (rootView.findViewById(R.id.tv_status) as TextView).text = ""
        hideReport()
    }

    private fun showReport(report: NetworkDiagnose.Report) {
        (rootView.findViewById(R.id.layout_report) as LinearLayout).visibility = View.VISIBLE
        (rootView.findViewById(R.id.layout_extra) as LabelAndContentView).setContent(report.extraInfo)
    }

    private fun hideReport() {
        (rootView.findViewById(R.id.layout_report) as LinearLayout).visibility = View.GONE
    }
}
