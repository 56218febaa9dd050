package me.raid.hardwarediagnose.widget

import android.view.View
import android.widget.Button
import me.raid.hardwarediagnose.R

/**
 * The ✔ / ✘ buttons of a dialog (btn_positive, btn_negative).
 */
class ButtonsLayout(view: View?) {
    /**
     * A null view throws here, at construction, rather than at first use of a button.
     */
    val positiveButton: Button = view!!.findViewById(R.id.btn_positive)
    val negativeButton: Button = view!!.findViewById(R.id.btn_negative)
}
