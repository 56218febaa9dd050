/*
 * Runs the keyboard check of the peripheral tests on top of BasePeripheralTestFragment. Its layout
 * has a text field for typed keys and three buttons that end the test, record a failure or record
 * a success. The overrides give the base class a project code, a report key and a title, write the
 * test sequence text into its view and empty the input field when updateUi is called.
 */
package me.raid.hardwarediagnose.peripheral.keyboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import me.raid.hardwarediagnose.peripheral.BasePeripheralTestFragment
import me.raid.hardwarediagnose.R

class KeyboardTestFragment : BasePeripheralTestFragment() {

    override fun getTestProjectCode(): Int {
        // The project code for this test comes from getKeyboardCode in the base class.
        return getKeyboardCode()
    }

    /**
     * Returns a fixed class-name string, not anything gathered from the keys typed.
     */
    override fun getReportData(): String {
        return "KeyboardFragment"
    }

    override fun getReportTitle(): String {
        return getString(R.string.keyboard)
    }

    override fun showResult(seq: String) {
        requireView().findViewById<TextView>(R.id.layout_test_num_seq).text = seq
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_keyboard_test, null)
    }

    /**
     * The labels are set in code because ScaleDiagnoseFragment uses the same three-button ids with
     * other labels. Here left finishes, center marks the keyboard abnormal and right marks it
     * normal.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_left).apply {
            setText(R.string.finish)
            setOnClickListener {
                confirmExit()
            }
        }
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_center).apply {
            setText(R.string.abnormal)
            setOnClickListener {
                recordFailure()
            }
        }
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_right).apply {
            setText(R.string.normal)
            setOnClickListener {
                recordSuccess()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Setting an empty string removes earlier key presses, so the field starts empty for the next
     * check.
     */
    override fun updateUi() {
        requireView().findViewById<EditText>(R.id.fragment_keyboard_key_in).setText("")
    }

    companion object Factory {
        fun create(): KeyboardTestFragment {
            return KeyboardTestFragment()
        }
    }
}
