/*
 * Asks for a user ID before a report is sent. Confirming with a non-empty ID saves it to the
 * "USER_ID" preference and hands the clicked view and the ID to the listener, while an empty ID
 * only shows a toast. The dialog does not dismiss itself on confirm, and showProgress and
 * showMessage switch its body between a progress bar and the message layout, with every resume
 * returning to the message.
 */
package me.raid.hardwarediagnose.peripheral

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.PreferenceFactory
import me.raid.hardwarediagnose.widget.BaseDialogFragment

class SendReportFragment : BaseDialogFragment() {

    /**
     * Must be set through setListener before the confirm button is pressed; reading a lateinit
     * property before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: (View, String) -> Unit

    private var userID by PreferenceFactory.preference("USER_ID", "")

    fun setListener(listener: (View, String) -> Unit) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_send_report, null)
    }

    override fun onResume() {
        super.onResume()
        showMessage()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.layout_two_confirm_button_negative).setText(R.string.cancel)
        requireView().findViewById<TextView>(R.id.layout_two_confirm_button_positive).setText(R.string.confirm)
        requireView().findViewById<TextView>(R.id.layout_two_confirm_button_positive).setOnClickListener {
            // The check uses isNotEmpty, so an ID made only of spaces is accepted.
            if (requireView().findViewById<EditText>(R.id.et_user_id).text.toString().isNotEmpty()) {
                userID = requireView().findViewById<EditText>(R.id.et_user_id).text.toString()
                listener.invoke(it, requireView().findViewById<EditText>(R.id.et_user_id).text.toString())
            } else {
                Toast.makeText(context, R.string.user_id_can_not_empty, Toast.LENGTH_SHORT).show()
            }
        }
        requireView().findViewById<TextView>(R.id.layout_two_confirm_button_negative).setOnClickListener { dismiss() }
    }

    /**
     * Both this and showMessage call requireView, so they may only be used while the fragment's
     * view exists.
     */
    fun showProgress() {
        requireView().findViewById<LinearLayout>(R.id.dialog_send_report_tv_message).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.dialog_send_report_pb_progress).visibility = View.VISIBLE
    }

    fun showMessage() {
        requireView().findViewById<LinearLayout>(R.id.dialog_send_report_tv_message).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.dialog_send_report_pb_progress).visibility = View.GONE
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Lets the back button dismiss the dialog.
        isCancelable = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): SendReportFragment {
            return SendReportFragment()
        }
    }
}
