/*
 * Binds a brightness diagnosis row's views to progress updates: showProgress checks that the
 * progress belongs to BrightnessDiagnose.BRIGHTNESS and writes the StatusMapper status and colour
 * into tv_status, and reset clears that text. No report content is shown for this row. Views are
 * looked up through getCachedView, which finds each id once under the root view and keeps it in a
 * lazily made map.
 */
package me.raid.hardwarediagnose.hardware.brightness

import android.support.annotation.IdRes
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import me.raid.hardwarediagnose.R.id.cb
import me.raid.hardwarediagnose.R.id.tv
import me.raid.hardwarediagnose.R.id.tv_status
import me.raid.hardwarediagnose.hardware.DiagnoseItem
import me.raid.hardwarediagnose.hardware.HardwareDiagnose
import me.raid.hardwarediagnose.hardware.StatusMapper

class BrightnessDiagnoseLayoutContainer(private val view: View) : DiagnoseItem {
    /**
     * Declared above checkBox and textView because initializers run in order, and placed after
     * them its = null would drop the map they filled.
     */
    private var viewCache: HashMap<Int, View>? = null
    private val checkBox: CheckBox = getCachedView(cb) as CheckBox
    private val textView: TextView = getCachedView(tv) as TextView

    override fun getCheckBox(): CheckBox = checkBox

    override fun getTextView(): TextView = textView

    override fun getView(): View = view

    override val containerView: View
        get() = view

    override fun showProgress(progress: HardwareDiagnose.Progress) {
        // Throws IllegalArgumentException for any other project.
        require(progress.project == BrightnessDiagnose.BRIGHTNESS) {
            "project not match, expected: ${BrightnessDiagnose.BRIGHTNESS}, actual: ${progress.project}"
        }
        val (status, color) = StatusMapper.map(progress.state)
        (getCachedView(tv_status) as TextView).text = status
        (getCachedView(tv_status) as TextView).setTextColor(color)
    }

    override fun reset() {
        (getCachedView(tv_status) as TextView).text = ""
    }

    private fun getCachedView(@IdRes id: Int): View? {
        val viewIdToView = viewCache ?: HashMap<Int, View>().also {
            viewCache = it
        }
        return viewIdToView[id] ?: view.findViewById<View>(id)?.apply {
            viewIdToView[id] = this
        }
    }
}
