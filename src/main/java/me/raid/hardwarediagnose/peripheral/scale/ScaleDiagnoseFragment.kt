/*
 * Tests a weighing scale by reading one weight into a text field, after which the operator records
 * pass or fail. For a USB-to-serial scale the read goes through ScaleReader and runs right inside
 * the click handler. For a plain serial scale the fragment builds its own ScaleConnection on an
 * RxJava io thread, writes a request, polls for a reply and shows the weight on the main thread.
 * The serial path comes from a port chooser dialog and is shared state between that dialog's
 * dismiss listener and the read.
 */
package me.raid.hardwarediagnose.peripheral.scale

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.ixsalia.scale.ScaleConnection
import com.ixsalia.scale.command.SerialScaleCommandFactory
import com.ixsalia.scale.port.SerialPort
import com.ixsalia.scale.response.ScaleCommandResponse
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import me.raid.hardwarediagnose.peripheral.BasePeripheralTestFragment
import me.raid.hardwarediagnose.peripheral.SerialPortDialogFragment
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.makeToast
import me.raid.hardwarediagnose.widget.LayoutLeftTextCenterEditRightButton

class ScaleDiagnoseFragment : BasePeripheralTestFragment() {

    /**
     * Stays empty until the port dialog is dismissed with a non-empty selection, and after that
     * only ever holds the fixed device path.
     */
    private var serialPath: String = ""
    /**
     * Built once on first use, so every click on the serial option shows this same dialog instance
     * and sets a new dismiss listener on it.
     */
    val serialPortSelector: SerialPortDialogFragment by lazy { SerialPortDialogFragment.newInstance() }

    override fun getReportData(): String {
        return "ScaleDiagnoseFragment"
    }

    override fun getReportTitle(): String {
        return getString(R.string.scale)
    }

    override fun getTestProjectCode(): Int {
        return getScaleCode()
    }

    override fun showResult(seq: String) {
        requireView().findViewById<TextView>(R.id.layout_test_num_seq).text = seq
    }

    /**
     * Uses view? rather than requireView(), so clearing the result inputs is skipped instead of
     * throwing when no view exists.
     */
    override fun updateUi() {
        view?.findViewById<LayoutLeftTextCenterEditRightButton?>(R.id.fragment_scale_result)?.clearInputs()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scale_diagnose, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reading this Unit property runs its getter, which sets the three button labels. It has
        // to come after the view exists because the getter calls requireView().
        labelButtons

        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_left).setOnClickListener {
            confirmExit()
        }
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_center).setOnClickListener {
            recordFailure()
        }
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_right).setOnClickListener {
            recordSuccess()
        }

        // Each click opens the port chooser with a fade transition. The dismiss listener is set
        // before show, so the choice is caught whenever the dialog closes.
        requireView().findViewById<RadioButton>(R.id.scale_serial).setOnClickListener { _ ->
            val transaction = fragmentManager?.beginTransaction()?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            serialPortSelector.apply {
                // 只要选择了串口，就固定使用 /dev/ttyS0
                setOnDismissListener {
                    if (!TextUtils.isEmpty(getSelectedPath())) {
                        serialPath = "/dev/ttyS0"
                    }
                }
                show(transaction, "SerialPortFinderDialogFragment")
            }

        }

        // The right button starts one weight read. The USB-to-serial radio button's state at the
        // moment of the click decides which link is used.
        requireView().findViewById<LayoutLeftTextCenterEditRightButton>(R.id.fragment_scale_result).apply {
            setRightButtonClickListener {
                if (requireView().findViewById<RadioButton>(R.id.scale_usb_serial).isChecked) {
                    requireView().findViewById<RadioButton>(R.id.scale_usb_serial).let { rb ->
                        ScaleReader.readWeight(if (rb.isChecked) ScaleType.SCALE_TYPE_USB_TO_SERIAL else ScaleType.SCALE_TYPE_SERIAL,
                                serialPath)?.let { weight ->
                            setCenterContent(weight.toString())
                        }
                    }
                } else {
                    // Maybe.fromCallable with subscribeOn(io) keeps the blocking open, write and
                    // reads off the main thread. observeOn sends the weight or the error back, so
                    // setCenterContent and the toast run on the UI thread.
                    Maybe.fromCallable {

                        val serialPort =
                                SerialPort(File(serialPath), 9600, 0)

                        val scaleConnection = ScaleConnection(serialPort, SerialScaleCommandFactory())
                        try {
                            if (!scaleConnection.isOpened()) {
                                scaleConnection.open()
                            }

                            // 读取重量的指令
                            scaleConnection.write(byteArrayOf(85, 170.toByte()))

                            var commandResponse: ScaleCommandResponse? = scaleConnection.read()
                            // The first read is outside the loop, and each null reply brings
                            // another read while retryCount is 1 to 5. So at most six reads happen
                            // before the count reaches 6 and the exception is thrown.
                            var retryCount = 1
                            while (commandResponse == null) {
                                // A thrown error reaches subscribeBy's onError, which shows it.
                                if (retryCount > 5) {
                                    throw RuntimeException("read failed after 5 tries")
                                }
                                commandResponse = scaleConnection.read()
                                ++retryCount
                            }
                            commandResponse.getWeight()
                        } finally {
                            // Each read opens the port anew, so it is closed again here.
                            scaleConnection.close()
                        }
                    }.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
                                context?.makeToast(it.message.toString())?.show()
                            }, onSuccess = {
                                setCenterContent(it.toString())
                            })
                }
            }
        }
    }

    /**
     * Getter-only property that stores nothing and sets the labels again each time it is read.
     * Left is finish, center is failed and right is success, matching the listeners set in
     * onViewCreated.
     */
    private val labelButtons : Unit get() {


        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_left).setText(R.string.finish)
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_center).setText(R.string.failed)
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_right).setText(R.string.success)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        fun create(): ScaleDiagnoseFragment {
            return ScaleDiagnoseFragment()
        }
    }
}
