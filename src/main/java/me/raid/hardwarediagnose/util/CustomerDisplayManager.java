package me.raid.hardwarediagnose.util;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import me.raid.hardwarediagnose.App;
import me.raid.libserialport.serialport.SerialPort;
import timber.log.Timber;

/**
 * The customer display (a pole display on a serial port or behind a USB-serial bridge), one for the app.
 * A number is shown with ESC Q A digits CR; each newly opened connection first gets ESC @ (initialise).
 * The connection is opened on the first send under a config and kept until the config changes or release().
 */
public class CustomerDisplayManager {

    public static final CustomerDisplayManager instance = new CustomerDisplayManager();

    private SerialPortConfig config;
    private SerialPort serialPort;
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint usbOut;
    private final Sender sender = new Sender();

    public SerialPortConfig getConfig() {
        return config;
    }

    /** A config other than the current one closes the connection in use; null means no display. */
    public void setConfig(SerialPortConfig config) {
        // An equal config, or null after null, keeps the open connection.
        if (config == null ? this.config != null : !config.equals(this.config)) {
            release();
            this.config = config;
        }
    }

    public Sender getSender() {
        return sender;
    }

    /**
     * The config is kept, so the next send reopens the connection and sends ESC @ again.
     */
    public void release() {
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }
    }

    public class Sender {
        /** Shows the step number on the display (nothing without an enabled config). */
        public void sendSequence(int sequence) {
            // E.g. 12 sends ESC 'Q' 'A' '1' '2' CR.
            send(("\u001bQA" + sequence + "\r").getBytes(StandardCharsets.US_ASCII));
        }
    }

    private void send(byte[] data) {
        // With no config, or a disabled one, data is dropped and nothing is opened.
        if (config == null || !config.getEnabled()) {
            return;
        }
        try {
            // Runs only on a fresh connection, so the display is initialised once per open.
            if (serialPort == null && usbConnection == null) {
                open();
                write(new byte[]{0x1b, '@'});
            }
            write(data);
        } catch (IOException e) {
            Timber.e(e, "customer display %s", config);
            release();
        }
    }

    private void open() throws IOException {
        if (!config.isUsb()) {
            serialPort = new SerialPort(new File(config.getPath()), config.getBaudRate(), 0);
            return;
        }
        UsbManager usbManager = (UsbManager) App.Companion.getInstance().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // The first matching device with a bulk OUT endpoint is used.
            if (device.getVendorId() != config.getVendorId() || device.getProductId() != config.getProductId()) {
                continue;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK
                            || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
                        continue;
                    }
                    UsbDeviceConnection connection = usbManager.openDevice(device);
                    if (connection == null || !connection.claimInterface(usbInterface, true)) {
                        throw new IOException("can't open " + device.getDeviceName());
                    }
                    // Set before the first write so the bridge runs at the configured baud rate.
                    setLineCoding(device, connection);
                    usbConnection = connection;
                    usbOut = endpoint;
                    return;
                }
            }
        }
        throw new IOException("no USB device " + config.getVendorId() + ":" + config.getProductId());
    }

    /** CDC SET_LINE_CODING on the bridge's communication interface: the baud rate, 8 data bits, no parity, 1 stop bit. */
    private void setLineCoding(UsbDevice device, UsbDeviceConnection connection) {
        int baud = config.getBaudRate();
        // The rate is little-endian, e.g. 9600 = 0x2580 gives 0x80 0x25 0 0. Stop bits 0 means 1,
        // parity 0 means none, then 8 data bits.
        byte[] coding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24), 0, 0, 8};
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                // 0x21 is a host-to-device class request to an interface, and 0x20 is
                // SET_LINE_CODING; the timeout is 1 s.
                connection.controlTransfer(0x21, 0x20, 0, device.getInterface(i).getId(), coding, coding.length, 1000);
            }
        }
    }

    private void write(byte[] data) throws IOException {
        if (serialPort != null) {
            serialPort.getOutputStream().write(data);
            serialPort.getOutputStream().flush();
        } else if (usbConnection.bulkTransfer(usbOut, data, data.length, 1000) != data.length) {
            throw new IOException("write to the display failed");
        }
    }
}
