package me.raid.hardwarediagnose.hardware.light

import me.raid.hardwarediagnose.R
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import me.raid.hardwarediagnose.hardware.DiagnoseItem
import me.raid.hardwarediagnose.hardware.HardwareDiagnose
import me.raid.hardwarediagnose.hardware.StatusMapper
import me.raid.hardwarediagnose.widget.LabelAndContentView

/**
 * List row for the light item. It shows the status, and once the item has passed it also shows the
 * report's extra text.
 */
class LightDiagnoseLayoutContainer(private val rootView: View) : DiagnoseItem {

    /**
     * Each getter repeats findViewById on every call. The views are not cached.
     */
    override fun getCheckBox(): CheckBox = rootView.findViewById(R.id.cb)
    override fun getTextView(): TextView = rootView.findViewById(R.id.tv)
    override fun getView(): View = rootView

    override val containerView: View
        get() = rootView

    override fun showProgress(progress: HardwareDiagnose.Progress) {
        // this item only accepts progress of the light project (11)
        if (progress.project != 11) {
            // A progress from another project is rejected with an exception rather than drawn into
            // this item.
            throw IllegalArgumentException("project not match, expected: 11, actual: ${progress.project}")
        }
        val pair = StatusMapper.map(progress.state)
        val statusText = pair.first
        val statusColor = pair.second
        // tv_status is looked up once for the text and again for the colour. Both lookups find the
        // same view.
        rootView.findViewById<TextView>(R.id.tv_status).text = statusText
        rootView.findViewById<TextView>(R.id.tv_status).setTextColor(statusColor)
        // Only the passed state carries a report. Every other state updates just the status
        // text and colour.
        when (progress.state) {
            is HardwareDiagnose.Progress.ProgressState.PassedState -> {
                // The cast assumes a passed state's report is always a LightDiagnose.Report.
                // Any other report type throws ClassCastException here.
                showReport(progress.state.report as LightDiagnose.Report)
            }
            else -> Unit
        }
    }

    /**
     * Only the status text is emptied. A report layout made visible by showReport stays visible.
     */
    override fun reset() {
        rootView.findViewById<TextView>(R.id.tv_status).text = ""
    }

    /**
     * Makes the report panel visible and fills it with the report's extra text. Nothing in this
     * class hides it again.
     */
    private fun showReport(report: LightDiagnose.Report) {
        rootView.findViewById<LinearLayout>(R.id.layout_report).visibility = View.VISIBLE
        val labelAndContentView = rootView.findViewById<LabelAndContentView>(R.id.layout_extra)
        labelAndContentView.setContent(report.extra)
    }
}
