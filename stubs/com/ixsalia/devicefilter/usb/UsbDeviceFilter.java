/*
 * Stand-in for the device maker's device-filter library com.ixsalia.devicefilter (not served by any
 * registry): matches USB-serial bridges, i.e. devices with an interface of class CDC data or
 * vendor-specific that has a bulk OUT endpoint.
 */
package com.ixsalia.devicefilter.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbDeviceFilter {

    public static boolean matches(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            int type = usbInterface.getInterfaceClass();
            if (type != UsbConstants.USB_CLASS_CDC_DATA && type != UsbConstants.USB_CLASS_VENDOR_SPEC) {
                continue;
            }
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    return true;
                }
            }
        }
        return false;
    }
}
