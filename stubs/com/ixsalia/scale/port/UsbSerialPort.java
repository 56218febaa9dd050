/*
 * Stand-in for the device maker's scale library com.ixsalia.scale (not served by any registry): a scale
 * behind a USB-serial bridge, driven through Android's UsbManager: the bridge's data interface is claimed,
 * commands go out on its bulk OUT endpoint, and the answer comes in by packets on its bulk IN endpoint.
 */
package com.ixsalia.scale.port;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * open() must run before write() and read(), which use the connection, endpoints and request it
 * sets. read() hands out the bytes of the last packet one at a time, and only when they are used
 * up queues one request for a packet of the IN endpoint's maximum size, giving -1 when none
 * arrives within a second or it is empty.
 */
public class UsbSerialPort implements ScalePort {

    private final UsbManager usbManager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private UsbRequest request;
    private ByteBuffer packet = ByteBuffer.allocate(0);

    public UsbSerialPort(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    /** A USB-serial bridge: an interface of class CDC data or vendor-specific with bulk IN and OUT endpoints. */
    public static boolean isSupported(UsbDevice device) {
        return dataInterface(device) != null;
    }

    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public void open() throws IOException {
        UsbInterface usbInterface = dataInterface(device);
        connection = usbManager.openDevice(device);
        if (usbInterface == null || connection == null || !connection.claimInterface(usbInterface, true)) {
            throw new IOException("can't open " + device.getDeviceName());
        }
        in = endpoint(usbInterface, UsbConstants.USB_DIR_IN);
        out = endpoint(usbInterface, UsbConstants.USB_DIR_OUT);
        request = new UsbRequest();
        request.initialize(connection, in);
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (connection.bulkTransfer(out, data, data.length, 1000) != data.length) {
            throw new IOException("write to " + device.getDeviceName() + " failed");
        }
    }

    @Override
    public int read() throws IOException {
        if (!packet.hasRemaining()) {
            ByteBuffer buffer = ByteBuffer.allocate(in.getMaxPacketSize());
            try {
                if (!request.queue(buffer) || connection.requestWait(1000) != request) return -1;
            } catch (TimeoutException e) {
                return -1;
            }
            buffer.flip();
            packet = buffer;
            if (!packet.hasRemaining()) return -1;
        }
        return packet.get() & 0xFF;
    }

    @Override
    public void close() {
        if (connection != null) {
            if (request != null) request.close();
            connection.close();
            connection = null;
        }
    }

    private static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            int type = usbInterface.getInterfaceClass();
            if ((type == UsbConstants.USB_CLASS_CDC_DATA || type == UsbConstants.USB_CLASS_VENDOR_SPEC)
                    && endpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && endpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint endpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }
}
