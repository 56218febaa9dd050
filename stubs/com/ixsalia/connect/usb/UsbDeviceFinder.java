/*
 * Stand-in for the device maker's connection library com.ixsalia.connect (not served by any registry):
 * finds a device among those the UsbManager lists now, by its device name (the given one when it is gone).
 */
package com.ixsalia.connect.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbDeviceFinder {

    private final UsbManager usbManager;
    private final UsbDevice device;

    public UsbDeviceFinder(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    public UsbDevice findDevice() {
        UsbDevice attached = usbManager.getDeviceList().get(device.getDeviceName());
        return attached != null ? attached : device;
    }
}
