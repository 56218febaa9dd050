/*
 * Binds a row view to one diagnose project: the check box and title are found once as R.id.cb and
 * R.id.tv, while each showProgress looks up R.id.tv_status and writes the label and colour that
 * StatusMapper gives for the state.
 */
package me.raid.hardwarediagnose.hardware

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import me.raid.hardwarediagnose.R

/**
 * A row that shows only the status of its item (project [project]).
 */
open class StatusDiagnoseItem(private val view: View, private val project: Int) : DiagnoseItem {
    private val checkBox: CheckBox = view.findViewById(R.id.cb)
    private val textView: TextView = view.findViewById(R.id.tv)

    override fun getCheckBox(): CheckBox = checkBox

    override fun getTextView(): TextView = textView

    override fun getView(): View = view

    override val containerView: View
        get() = view

    override fun showProgress(progress: HardwareDiagnose.Progress) {
        // A progress event for another project throws IllegalArgumentException, so callers must
        // send each event to the row of its own project.
        require(progress.project == project) { "project not match, expected: $project, actual: ${progress.project}" }
        val (status, color) = StatusMapper.map(progress.state)
        view.findViewById<TextView>(R.id.tv_status).text = status
        view.findViewById<TextView>(R.id.tv_status).setTextColor(color)
    }

    /**
     * Only the text is cleared; the colour of the last state stays on the view.
     */
    override fun reset() {
        view.findViewById<TextView>(R.id.tv_status).text = ""
    }
}
