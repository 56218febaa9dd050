/*
 * Runs the scale display peripheral test, in which radio buttons choose a serial or USB link and
 * each step pushes the current test sequence number to the display through the shared
 * CustomerDisplayManager. Choosing serial opens a port chooser. When it closes with a path chosen,
 * a serial config for that path is stored and the test advances. Choosing USB advances straight
 * away. onStepAdvanced is where the chosen link is applied to the manager and the number is sent,
 * and it runs again on every resume.
 */
package me.raid.hardwarediagnose.peripheral.scaledisplay

import android.content.Context
import android.content.DialogInterface
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import com.ixsalia.usbdevice.helper.UsbDeviceHelper
import com.ixsalia.devicefilter.usb.UsbDeviceFilter

import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.peripheral.BasePeripheralTestFragment
import me.raid.hardwarediagnose.peripheral.SerialPortDialogFragment
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.CustomerDisplayManager
import me.raid.hardwarediagnose.util.SerialPortConfig

class ScaleDisplayFragment : BasePeripheralTestFragment() {

    val usbManager: UsbManager by lazy { App.getInstance().getSystemService(Context.USB_SERVICE) as UsbManager }
    val displayManager: CustomerDisplayManager by lazy { CustomerDisplayManager.instance }
    /**
     * One dialog instance is created lazily and reused for every tap, so each tap replaces its
     * dismiss listener rather than adding another.
     */
    val serialPortSelector: SerialPortDialogFragment by lazy { SerialPortDialogFragment.newInstance() }

    /**
     * Initialised from the shared manager's config when the fragment is built, so the serial
     * branch of onStepAdvanced reapplies that config until a port is picked.
     */
    var serialPortConfig = displayManager.config

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_customer_display, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.layout_three_confirm_button_left).setText(R.string.finish)
        view.findViewById<TextView>(R.id.layout_three_confirm_button_center).setText(R.string.failed)
        view.findViewById<TextView>(R.id.layout_three_confirm_button_right).setText(R.string.success)

        view.findViewById<TextView>(R.id.layout_three_confirm_button_left).setOnClickListener { confirmExit() }
        view.findViewById<TextView>(R.id.layout_three_confirm_button_center).setOnClickListener { recordFailure() }
        view.findViewById<TextView>(R.id.layout_three_confirm_button_right).setOnClickListener { recordSuccess() }

        view.findViewById<RadioButton>(R.id.custom_display_setting_serial).setOnClickListener {
            val transaction = fragmentManager?.beginTransaction()?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            serialPortSelector.setOnDismissListener {
                // A null or empty path means the chooser closed without a pick, and then neither
                // the config nor the step changes.
                if (!TextUtils.isEmpty(serialPortSelector.getSelectedPath())) {
                    serialPortConfig = SerialPortConfig(true, serialPortSelector.getSelectedPath(), 2400)
                    onStepAdvanced()
                }
            }
            serialPortSelector.show(transaction, "SerialPortFinderDialogFragment")
        }
        view.findViewById<RadioButton>(R.id.custom_display_setting_usb).setOnClickListener {
            onStepAdvanced()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume reapplies the selected link and resends the current number, so returning to
        // the screen repeats the send.
        onStepAdvanced()
    }

    override fun showResult(seq: String) {
        view!!.findViewById<TextView>(R.id.layout_test_num_seq).text = seq
    }

    override fun getReportTitle(): String = getString(R.string.scale_display)

    override fun getReportData(): String {
        return "ScaleDisplayFragment"
    }

    override fun getTestProjectCode(): Int = getScaleDisplayCode()

    override fun onStepAdvanced() {
        super.onStepAdvanced()

        // If serial is checked, the USB branch is skipped. With neither button checked, no config
        // is set, but the sequence is still sent below.
        if (view!!.findViewById<RadioButton>(R.id.custom_display_setting_serial).isChecked) {
            displayManager.setConfig(serialPortConfig)
        } else if (view!!.findViewById<RadioButton>(R.id.custom_display_setting_usb).isChecked) {
            val usbDevice = usbManager.deviceList.values.firstOrNull { UsbDeviceFilter.matches(it) }
            // Without a matching USB device the current config is kept
            if (usbDevice != null) {
                // The config is built from the matched device's vendor and product ids and is set
                // in the same pass as the permission request.
                val device = UsbDeviceHelper(usbManager, usbDevice).resolve()
                if (!usbManager.hasPermission(device)) usbManager.requestPermission(device, null)
                val config = SerialPortConfig(true, usbDevice.vendorId, usbDevice.productId, 2400)
                displayManager.setConfig(config)
            }
        }
        val sender = displayManager.getSender()
        // The number shown by showResult is parsed back with toInt, so the text must hold a plain
        // integer. For example, "3" sends 3, while empty text throws NumberFormatException.
        sender.sendSequence(view!!.findViewById<TextView>(R.id.layout_test_num_seq).text.toString().toInt())
    }

    override fun updateUi() {
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Releases the shared display manager once the dialog hosting this test is dismissed.
        displayManager.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun create(): ScaleDisplayFragment = ScaleDisplayFragment()
    }
}
