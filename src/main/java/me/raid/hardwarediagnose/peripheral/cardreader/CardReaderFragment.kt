/*
 * Runs the card-reader test step, comparing a card number the tester types against an expected
 * number stored in preferences. When the step starts, a stored number is shown as the expected
 * value; if none is stored, the number is asked for through CardNumberInputFragment. onPause
 * clears the stored number, so every return to this screen asks for it again. Cancelling the input
 * offers a choice between finishing with a report and asking again. The three bottom buttons exit
 * the test, record a failure or record a success.
 */
package me.raid.hardwarediagnose.peripheral.cardreader

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_card_reader.*
import me.raid.hardwarediagnose.peripheral.BasePeripheralTestFragment
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.PreferenceFactory

class CardReaderFragment : BasePeripheralTestFragment() {

    companion object {
        private val TAG = CardReaderFragment::class.java.simpleName
        fun newInstance(): CardReaderFragment {
            return CardReaderFragment()
        }
        fun getLogTag(): String { return TAG }
    }

    // Expected card number, kept in the preferences under "card_no"
    private var cardNumber by PreferenceFactory.preference("card_no", "")

    /**
     * Created once and reused for every prompt; its own onResume reset is what clears the previous
     * entry.
     */
    val cardNumberInputDialog by lazy { CardNumberInputFragment.newInstance() }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_card_reader, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButtons()
        layout_three_confirm_button_left.setOnClickListener { confirmExit() }
        layout_three_confirm_button_center.setOnClickListener { recordFailure() }
        layout_three_confirm_button_right.setOnClickListener { recordSuccess() }
    }

    override fun onResume() {
        super.onResume()
        // Each resume reruns the step logic, so a cleared number leads straight back to the input
        // dialog.
        onStepAdvanced()
    }

    // Forgets the stored card number
    override fun onPause() {
        super.onPause()
        cardNumber = ""
    }

    // Asks for the expected card number; cancelling offers to finish the test or ask again
    fun showCardNumberInputDialog() {
        val transaction = fragmentManager?.beginTransaction()
                ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        // The listener is set again on each call and handles both outcomes. After a cancel,
        // cardNumber is still the empty value set in onResume, so only the first branch runs.
        cardNumberInputDialog.setOnDismissListener {
            if (cardNumberInputDialog.cancelled) {
                // Choosing negative reopens this dialog, so the tester is asked repeatedly until a
                // number is entered or the test is finished.
                showConfirmDialog(positive = { finishWithReport() }, negative = { showCardNumberInputDialog() })
            }
            if (!TextUtils.isEmpty(cardNumberInputDialog.cardNumber)) {
                // Writing the property saves the number to the "card_no" preference through its
                // delegate.
                cardNumber = cardNumberInputDialog.cardNumber
                showExpectedCardNumber(cardNumber)
            }
        }
        cardNumberInputDialog.show(transaction, CardNumberInputFragment.getLogTag())
    }

    fun showExpectedCardNumber(expected: String) {
        fragment_card_reader_expected.text = expected
        // Sets the expected value on the input view as well as on the label, so the typed number
        // can be checked against it.
        fragment_card_reader_actual.setExpected(expected, null)
    }

    override fun onStepAdvanced() {
        super.onStepAdvanced()
        // The number is empty on first use and after onPause() clears it, so the tester is asked before
        // the step starts.
        if (TextUtils.isEmpty(cardNumber)){
            showCardNumberInputDialog()
        } else {
            showExpectedCardNumber(cardNumber)
        }
    }

    private fun setupButtons() {
        // Restricts the input to a numeric keyboard; the ?. skips this when centerContentView is
        // null.
        fragment_card_reader_actual.centerContentView?.inputType = InputType.TYPE_CLASS_NUMBER
        layout_three_confirm_button_left.setText(R.string.finish)
        layout_three_confirm_button_center.setText(R.string.failed)
        layout_three_confirm_button_right.setText(R.string.success)
    }

    override fun showResult(seq: String) {
        layout_test_num_seq.text = seq
    }

    override fun getReportTitle(): String = getString(R.string.card_reader)

    /**
     * The report data is only this class's simple name.
     */
    override fun getReportData(): String = TAG

    override fun getTestProjectCode(): Int = getCardReaderCode()

    /**
     * Clears only what is on screen; the number saved in preferences is left unchanged.
     */
    override fun updateUi() {
        fragment_card_reader_expected.text = ""
        fragment_card_reader_actual?.clearInputs()
    }
}
