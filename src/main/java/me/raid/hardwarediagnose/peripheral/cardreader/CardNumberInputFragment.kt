/*
 * Collects a card number in a dialog and hands it back to the caller through two public fields.
 * The positive button accepts only non-empty text: it stores that text in cardNumber and dismisses
 * the dialog. The negative button sets cancelled and dismisses the dialog. The caller reads both
 * fields after the dismissal. onResume resets both fields and the text box, so the same instance
 * can be shown again and start empty.
 */
package me.raid.hardwarediagnose.peripheral.cardreader

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import kotlinx.android.synthetic.main.fragment_card_number_input.*
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.widget.BaseDialogFragment

class CardNumberInputFragment : BaseDialogFragment() {

    /**
     * Stays empty unless the positive button accepted text, so an empty value after dismissal
     * means no number was entered.
     */
    var cardNumber: String = ""

    companion object {
        private val TAG = CardNumberInputFragment::class.java.simpleName
        fun newInstance(): CardNumberInputFragment {
            return CardNumberInputFragment()
        }
        fun getLogTag(): String { return TAG }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_card_number_input, null)
    }

    // Clears any previous input before the dialog is used again
    override fun onResume() {
        super.onResume()
        cardNumber = ""
        fragment_card_number_input_et_card_number.setText("")
        cancelled = false
    }

    // Set when the dialog was left through the negative button
    var cancelled: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layout_two_confirm_button_positive.setText(R.string.confirm)
        layout_two_confirm_button_negative.setText(R.string.cancel)
        layout_two_confirm_button_positive.setOnClickListener {
            val number: String = fragment_card_number_input_et_card_number.text.toString()
            // Empty input keeps the dialog open and only shows a hint; cardNumber keeps the empty
            // value that onResume set.
            if (TextUtils.isEmpty(number)){
                Toast.makeText(context, R.string.test_card_number, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Stored before dismiss() so the number can already be read when the dismissal is
            // handled.
            cardNumber = number
            dismiss()
        }

        layout_two_confirm_button_negative.setOnClickListener {
            // Set before dismiss() so the flag is already true when the dismissal is handled.
            cancelled = true
            dismiss()
        }
    }
}
