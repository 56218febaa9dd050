/*
 * Runs the barcode scanner test by drawing a barcode of the current time in milliseconds and
 * registering that digit string as the expected value on the result field. The buttons mark the
 * test finished, failed or passed. Every onStepAdvanced call draws a fresh barcode with a new
 * timestamp and expected value, and updateUi clears the result field's inputs.
 */
package me.raid.hardwarediagnose.peripheral.scanner

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import me.raid.hardwarediagnose.peripheral.BasePeripheralTestFragment
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.BarcodeGenerator
import me.raid.hardwarediagnose.widget.LayoutLeftTextCenterEditRightButton

class ScannerFragment : BasePeripheralTestFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_scanner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureInputs()
        showBarcode()

        view.findViewById<TextView>(R.id.layout_three_confirm_button_left).setOnClickListener { confirmExit() }
        view.findViewById<TextView>(R.id.layout_three_confirm_button_center).setOnClickListener { recordFailure() }
        view.findViewById<TextView>(R.id.layout_three_confirm_button_right).setOnClickListener { recordSuccess() }
    }

    private fun configureInputs() {
        // The expected value is digits only, so the entry field is set to the numeric input class.
        view!!.findViewById<LayoutLeftTextCenterEditRightButton>(R.id.fragment_scanner_result).centerContentView?.inputType = InputType.TYPE_CLASS_NUMBER

        view!!.findViewById<TextView>(R.id.layout_three_confirm_button_left).setText(R.string.finish)
        view!!.findViewById<TextView>(R.id.layout_three_confirm_button_center).setText(R.string.failed)
        view!!.findViewById<TextView>(R.id.layout_three_confirm_button_right).setText(R.string.success)
    }

    private fun showBarcode() {
        // Milliseconds since the epoch give a digit string that differs between steps at least a
        // millisecond apart, so each step expects a new value.
        val text = System.currentTimeMillis().toString()
        // Width and height are read straight from the ImageView's layout params, so the bitmap
        // size follows the layout's declared dimensions rather than the measured view.
        val bitmap = BarcodeGenerator.generate(context, text, view!!.findViewById<ImageView>(R.id.fragment_scanner_iv_barcode).layoutParams.width, view!!.findViewById<ImageView>(R.id.fragment_scanner_iv_barcode).layoutParams.height, 20f, true)
        view!!.findViewById<ImageView>(R.id.fragment_scanner_iv_barcode).setImageBitmap(bitmap)
        // The same text that was encoded is set as the expected value, so a correct scan must
        // reproduce it exactly.
        view!!.findViewById<LayoutLeftTextCenterEditRightButton>(R.id.fragment_scanner_result).setExpected(text, null)
    }

    override fun showResult(seq: String) {
        view!!.findViewById<TextView>(R.id.layout_test_num_seq).text = seq
    }

    override fun onStepAdvanced() {
        showBarcode()
    }

    override fun updateUi() {
        // Uses safe calls so that a call arriving with no view does nothing instead of throwing.
        view?.findViewById<LayoutLeftTextCenterEditRightButton>(R.id.fragment_scanner_result)?.clearInputs()
    }

    override fun getReportTitle(): String = getString(R.string.scanner_gun)

    override fun getTestProjectCode(): Int = getScannerCode()

    override fun getReportData(): String {
        return "ScannerFragment"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun create(): ScannerFragment {
            return ScannerFragment()
        }
    }
}
