/*
 * A two-button confirm dialog: it inflates a simple confirm layout, labels its buttons confirm and
 * cancel, and on either click dismisses itself and then calls the callback the caller set for that
 * button. Callbacks start as no-ops, so setting them is optional, and both are read at click time,
 * so they may be set before or after the dialog is shown.
 */
package me.raid.hardwarediagnose.peripheral

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.widget.BaseDialogFragment

class PeripheralTestFragment : BaseDialogFragment() {
    /**
     * A no-op default, so a click with no listener set just dismisses.
     */
    private var positiveListener: (View) -> Unit = {}
    private var negativeListener: (View) -> Unit = {}

    companion object {
        fun newInstance() = PeripheralTestFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dailog_simple_confirm, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.layout_two_confirm_button_positive).setText(R.string.confirm)
        view.findViewById<TextView>(R.id.layout_two_confirm_button_negative).setText(R.string.cancel)
        view.findViewById<TextView>(R.id.layout_two_confirm_button_positive).setOnClickListener {
            // Dismissal comes first, so the dialog is already closing when the listener runs.
            dismiss()
            positiveListener(it)
        }
        view.findViewById<TextView>(R.id.layout_two_confirm_button_negative).setOnClickListener {
            dismiss()
            negativeListener(it)
        }
    }

    /**
     * Replaces any listener set earlier; only the last one set is called.
     */
    fun setPositiveListener(l: (view: View) -> Unit) {
        this.positiveListener = l
    }

    fun setNegativeListener(l: (view: View) -> Unit) {
        this.negativeListener = l
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
