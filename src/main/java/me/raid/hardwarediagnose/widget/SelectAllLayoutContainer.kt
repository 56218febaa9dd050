/*
 * Wraps the select-all row and looks its check box up by id on every call, caching nothing, so
 * each setter acts on whatever view holds R.id.cb.
 */
package me.raid.hardwarediagnose.widget

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import kotlinx.android.extensions.LayoutContainer
import me.raid.hardwarediagnose.R

/**
 * The select-all row: a check box (cb) and its title (tv).
 */
class SelectAllLayoutContainer(override val containerView: View) : LayoutContainer {

    fun <T : View> findView(id: Int): T = containerView.findViewById(id)

    fun setOnCheckedChange(listener: (CompoundButton, Boolean) -> Unit) {
        findView<CheckBox>(R.id.cb).setOnCheckedChangeListener(listener)
    }

    fun setChecked(checked: Boolean) {
        // A real change of state also fires the listener set through setOnCheckedChange.
        findView<CheckBox>(R.id.cb).isChecked = checked
    }
}
