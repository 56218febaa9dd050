/*
 * Reads one weight for the given link type and returns it, or null when no weight can be read yet.
 * Serial reads go to the shared ScaleContainer by device path. USB reads first look for a
 * supported device, install a new ScaleConnection for it in ScaleContainer, then read through the
 * container. The container's connection therefore carries over between calls.
 */
package me.raid.hardwarediagnose.peripheral.scale

import android.content.Context
import android.hardware.usb.UsbManager
import com.ixsalia.scale.ScaleConnection
import com.ixsalia.scale.command.UsbScaleCommandFactory
import com.ixsalia.scale.port.UsbSerialPort
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.util.ScaleContainer

object ScaleReader {

    fun readWeight(type: ScaleType, path: String): Double? {
        if (type == ScaleType.SCALE_TYPE_SERIAL) {
            // An empty path is rejected with an exception before ScaleContainer is reached.
            if (path.isEmpty()) {
                throw Exception("path can't be empty")
            }
            return ScaleContainer.getInstance().readSerialWeight(path)
        } else if (type == ScaleType.SCALE_TYPE_USB_TO_SERIAL) {
            val usbManager = App.getInstance().getSystemService(Context.USB_SERVICE) as UsbManager
            // Only the first supported device is used; break ends the scan once its connection is
            // installed. If no device is supported, nothing is installed, and the read below goes
            // through whatever connection the container already holds.
            for (usbDevice in usbManager.deviceList.values) {
                if (UsbSerialPort.isSupported(usbDevice)) {
                    val usbPort = UsbSerialPort(usbManager, usbDevice)
                    val scaleConnection = ScaleConnection(usbPort, UsbScaleCommandFactory.getInstance())
                    val device = usbPort.getDevice()
                    // Without access, permission is asked for and nothing is read: the user
                    // reads again once it is granted.
                    if (!usbManager.hasPermission(device)) {
                        usbManager.requestPermission(device, null)
                        return null
                    }
                    val scaleContainer = ScaleContainer.getInstance()
                    scaleContainer.setScaleConnection(scaleConnection)
                    break
                }
            }
            return ScaleContainer.getInstance().readWeight()
        } else {
            // Any other type yields null; with the two ScaleType values this branch is not
            // reached.
            return null
        }
    }
}
