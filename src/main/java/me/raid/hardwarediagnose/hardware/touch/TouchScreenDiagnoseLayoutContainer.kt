/*
 * Wraps an inflated diagnosis row view, handing its checkbox and label to the DiagnoseItem
 * contract and drawing a status text into the row's tv_status view. showProgress only accepts
 * progress whose project is 14, maps the state to a text and colour pair, and reset clears that
 * text.
 */
package me.raid.hardwarediagnose.hardware.touch

import me.raid.hardwarediagnose.R
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import me.raid.hardwarediagnose.hardware.DiagnoseItem
import me.raid.hardwarediagnose.hardware.HardwareDiagnose
import me.raid.hardwarediagnose.hardware.StatusMapper

class TouchScreenDiagnoseLayoutContainer(private val view: View) : DiagnoseItem {
    private val checkBox = view.findViewById<CheckBox>(R.id.cb)
    private val textView = view.findViewById<TextView>(R.id.tv)


    override fun getView(): View = view

    override val containerView: View
        get() = view

    override fun getCheckBox(): CheckBox = checkBox

    override fun getTextView(): TextView = textView

    override fun showProgress(progress: HardwareDiagnose.Progress) {
        // Any other project number throws before the view is touched.
        if (progress.project != 14) {
            throw IllegalArgumentException(
                "project not match, expected: 14, actual: ${progress.project}"
            )
        }
        val pair = StatusMapper.map(progress.state)
        val tvStatus = view.findViewById<TextView>(R.id.tv_status)
        tvStatus.text = pair.first
        tvStatus.setTextColor(pair.second)
    }

    override fun reset() {
        view.findViewById<TextView>(R.id.tv_status).text = ""
    }

}
