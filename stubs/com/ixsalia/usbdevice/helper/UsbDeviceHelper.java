/*
 * Stand-in for the device maker's USB library com.ixsalia.usbdevice (not served by any registry): resolves
 * a device to the one the UsbManager lists now with the same vendor and product id (the given one when none).
 */
package com.ixsalia.usbdevice.helper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbDeviceHelper {

    private final UsbManager usbManager;
    private final UsbDevice device;

    public UsbDeviceHelper(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    public UsbDevice resolve() {
        for (UsbDevice attached : usbManager.getDeviceList().values()) {
            if (attached.getVendorId() == device.getVendorId() && attached.getProductId() == device.getProductId()) {
                return attached;
            }
        }
        return device;
    }
}
