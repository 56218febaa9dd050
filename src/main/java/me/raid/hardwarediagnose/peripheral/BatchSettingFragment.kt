/*
 * Lets the operator enter a batch name and quantity and saves them to the "batch_name" and
 * "batch_qty" preferences that BasePeripheralTestFragment reads. Each resume first clears both
 * values, so a cancelled dialog leaves an empty name and an unlimited quantity rather than the
 * previous batch. Save reads the two input rows and dismisses; cancel only sets the cancelled flag
 * and dismisses.
 */
package me.raid.hardwarediagnose.peripheral

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.PreferenceFactory
import me.raid.hardwarediagnose.widget.BaseDialogFragment
import me.raid.hardwarediagnose.widget.LayoutLeftTextCenterEditRightButton

class BatchSettingFragment : BaseDialogFragment() {

    /**
     * Set true by the cancel button before dismissing, so a caller can tell a cancel from a save
     * through getCancelled.
     */
    private var cancelled = false

    var batchNumber by PreferenceFactory.preference("batch_name", "A-B-C-D")

    var batchQty by PreferenceFactory.preference("batch_qty", Int.MAX_VALUE)

    fun getCancelled(): Boolean {
        return this.cancelled
    }

    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        // Inflating with a null root ignores the layout parameters of the layout's root element.
        return inflater.inflate(R.layout.fragment_peripheral_before_test, null)
    }

    override fun onResume() {
        super.onResume()
        // Int.MAX_VALUE is the same value the preference falls back to when no quantity is saved,
        // so the step limit is effectively removed.
        batchQty = Int.MAX_VALUE
        batchNumber = ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        requireView().findViewById<TextView>(R.id.layout_two_confirm_button_positive)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val batchNumberView = requireView().findViewById<LayoutLeftTextCenterEditRightButton>(
                        R.id.batch_num
                    ).centerContentView
                    batchNumber = batchNumberView?.text.toString()
                    val batchQtyView = requireView().findViewById<LayoutLeftTextCenterEditRightButton>(
                        R.id.batch_qty
                    ).centerContentView
                    val batchQtyText = batchQtyView?.text.toString()
                    // An empty field is saved as Int.MAX_VALUE, so leaving the quantity blank
                    // removes the limit; a number beyond the Int range makes toInt throw
                    // NumberFormatException.
                    batchQty = (if (TextUtils.isEmpty(batchQtyText)) Integer.MAX_VALUE.toString() else batchQtyText).toInt()
                    dismiss()
                }
            })
        requireView().findViewById<TextView>(R.id.layout_two_confirm_button_negative)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    setCancelled(true)
                    dismiss()
                }
            })
    }

    private fun setupViews() {
        requireView().findViewById<TextView>(R.id.layout_two_confirm_button_positive)
            .setText(R.string.save)
        requireView().findViewById<TextView>(R.id.layout_two_confirm_button_negative)
            .setText(R.string.cancel)
        // numeric input only
        requireView().findViewById<LayoutLeftTextCenterEditRightButton>(R.id.batch_qty)
            .centerContentView?.inputType = InputType.TYPE_CLASS_NUMBER
        // The quantity row's result view is hidden; only its edit field is used here.
        requireView().findViewById<LayoutLeftTextCenterEditRightButton>(R.id.batch_qty)
            .resultView.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): BatchSettingFragment {
            return BatchSettingFragment()
        }
    }
}
