/*
 * Binds one dual-screen diagnosis row. The status text and colour come from StatusMapper for the
 * current progress state, and a report section is shown for passed or failed states and hidden
 * again by reset. Views are looked up by id on every call rather than cached, and the companion
 * inflates the row layout and wraps it.
 */
package me.raid.hardwarediagnose.hardware.dualscreen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import me.raid.hardwarediagnose.hardware.DiagnoseItem
import me.raid.hardwarediagnose.hardware.HardwareDiagnose.Progress
import me.raid.hardwarediagnose.hardware.StatusMapper
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.widget.LabelAndContentView
import me.raid.hardwarediagnose.widget.ViewHolderFactory

class DualscreenDiagnoseLayoutContainer(private val itemView: View) : DiagnoseItem {

    override fun getCheckBox(): CheckBox = itemView.findViewById(R.id.cb)
    override fun getTextView(): TextView = itemView.findViewById(R.id.tv)

    override fun getView(): View = itemView

    override val containerView: View
        get() = itemView

    override fun showProgress(progress: Progress) {
        // Progress for any other project is rejected, so this holder fits only project 13, the
        // same id DualscreenDiagnose uses.
        if (progress.project != 13) throw IllegalArgumentException("project not match, expected: 13, actual: ${progress.project}")
        val state = progress.state
        // The mapped pair's first element is used as the text and its second as the text colour.
        val status = StatusMapper.map(state)
        val status_tv: TextView = itemView.findViewById(R.id.tv_status)
        status_tv.setText(status.first)
        status_tv.setTextColor(status.second)

        // The report in a failed or passed state must be a DualscreenDiagnose.Report; any other
        // type throws ClassCastException here.
        if (state is Progress.ProgressState.FailedState) {
            showReport(state.report as DualscreenDiagnose.Report)
        }

        if(state is Progress.ProgressState.PassedState){
            showReport(state.report as DualscreenDiagnose.Report)
        }
    }

    /**
     * Clears only the status text and hides the report; the status colour set earlier stays.
     */
    override fun reset() {
        val status_tv: TextView = itemView.findViewById(R.id.tv_status)
        status_tv.setText("")
        hideReport()
    }

    fun showReport(report: DualscreenDiagnose.Report) {
        itemView.findViewById<LinearLayout>(R.id.layout_report).visibility = View.VISIBLE
        // The string template prints "null" when mainDisplay is absent, as in any Report read back
        // from JSON, where the Display fields are not stored.
        itemView.findViewById<LabelAndContentView>(R.id.layout_main_screen).setContent("${report.mainDisplay}")
        // Shows the second display's description, or, when there is none, the extra text, for
        // example "no display found".
        itemView.findViewById<LabelAndContentView>(R.id.layout_sub_screen).setContent(report.subDisplay?.toString() ?: report.extra)
    }

    fun hideReport() {
        itemView.findViewById<LinearLayout>(R.id.layout_report).visibility = View.GONE
    }

    companion object : ViewHolderFactory {
        override fun createHolder(inflater: LayoutInflater, group: ViewGroup?, attachToRoot: Boolean): DualscreenDiagnoseLayoutContainer {
            return DualscreenDiagnoseLayoutContainer(inflater.inflate(R.layout.layout_diagnose_item_dualscreen, group, attachToRoot))
        }
    }
}
