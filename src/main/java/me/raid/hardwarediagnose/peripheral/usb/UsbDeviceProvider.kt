/*
 * Declares a USB device provider whose nested implementation holds a private, initially empty
 * UsbDevice list.
 */
package me.raid.hardwarediagnose.peripheral.usb

import android.hardware.usb.UsbDevice

interface UsbDeviceProvider {

    class UsbDeviceProviderImpl : UsbDeviceProvider {
        private val usbDevices: List<UsbDevice> = ArrayList()
    }
}
