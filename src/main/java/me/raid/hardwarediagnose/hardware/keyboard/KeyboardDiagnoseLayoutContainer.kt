/*
 * Holds one list row for the keyboard check, exposing its checkbox, label and root and showing the
 * check's state as mapped text and colour; instances come from the companion factory.
 */
package me.raid.hardwarediagnose.hardware.keyboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import kotlinx.android.synthetic.main.layout_diagnose_item_keyboard.*
import me.raid.hardwarediagnose.hardware.DiagnoseItem
import me.raid.hardwarediagnose.hardware.HardwareDiagnose
import me.raid.hardwarediagnose.hardware.StatusMapper
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.widget.ViewHolderFactory

class KeyboardDiagnoseLayoutContainer(override val containerView: View) : DiagnoseItem {

    override fun getCheckBox(): CheckBox = cb
    override fun getTextView(): TextView = tv

    override fun getView(): View = containerView

    override fun showProgress(progress: HardwareDiagnose.Progress) {
        // Progress for any project other than 12 is rejected with an exception rather than shown.
        if (progress.project != 12) throw IllegalArgumentException("project not match, expected: 12, actual: ${progress.project}")
        val (text, color) = StatusMapper.map(progress.state)
        tv_status.text = text
        tv_status.setTextColor(color)
    }

    /**
     * Only the text is cleared; the colour set by the last progress stays.
     */
    override fun reset() {
        tv_status.text = ""
    }

    companion object : ViewHolderFactory {
        /**
         * If attachToRoot is true and root is non-null, inflate returns root, so containerView is
         * the parent rather than the row.
         */
        override fun createHolder(inflater: LayoutInflater, root: ViewGroup?, attachToRoot: Boolean): KeyboardDiagnoseLayoutContainer {
            return KeyboardDiagnoseLayoutContainer(inflater.inflate(R.layout.layout_diagnose_item_keyboard, root, attachToRoot))
        }
    }
}
