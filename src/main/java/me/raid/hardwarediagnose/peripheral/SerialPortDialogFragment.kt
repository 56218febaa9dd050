/*
 * Shows a single-choice list of serial device paths from SerialPortFinder, stores the tapped path
 * and closes; with no devices it shows only a message.
 */
package me.raid.hardwarediagnose.peripheral

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.widget.BaseDialogFragment
import me.raid.libserialport.serialport.SerialPortFinder

class SerialPortDialogFragment : BaseDialogFragment() {
    /**
     * Stays empty until a path is tapped, including when no device is found or the dialog is
     * closed without a choice.
     */
    private var selectedPath: String = ""

    fun getSelectedPath(): String {
        return this.selectedPath
    }

    fun setSelectedPath(path: String) {
        this.selectedPath = path
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val allDevicesPath: Array<String> = SerialPortFinder().getAllDevicesPath()
        return if (allDevicesPath.isNotEmpty()) {
            AlertDialog.Builder(context).setTitle(R.string.serial_port_selector)
                .setSingleChoiceItems(allDevicesPath, 0) { _, position ->
                    setSelectedPath(allDevicesPath[position])
                    dismiss()
                }.create()
        } else {
            AlertDialog.Builder(context).setTitle(R.string.serial_port_selector)
                .setMessage(R.string.can_not_find_more_serial_device).create()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): SerialPortDialogFragment {
            return SerialPortDialogFragment()
        }
    }
}
