/*
 * Stand-in for the device maker's scale library com.ixsalia.scale (not served by any registry): a scale on a
 * serial device, opened through me.raid.libserialport's SerialPort (so as a file, see there).
 */
package com.ixsalia.scale.port;

import java.io.File;
import java.io.IOException;

public class SerialPort implements ScalePort {

    private final File device;
    private final int baudrate;
    private final int flags;
    private me.raid.libserialport.serialport.SerialPort port;

    public SerialPort(File device, int baudrate, int flags) {
        this.device = device;
        this.baudrate = baudrate;
        this.flags = flags;
    }

    @Override
    public void open() throws IOException {
        port = new me.raid.libserialport.serialport.SerialPort(device, baudrate, flags);
    }

    @Override
    public boolean isOpen() {
        return port != null;
    }

    @Override
    public void write(byte[] data) throws IOException {
        port.getOutputStream().write(data);
        port.getOutputStream().flush();
    }

    @Override
    public int read() throws IOException {
        return port.getInputStream().available() > 0 ? port.getInputStream().read() : -1;
    }

    @Override
    public void close() {
        if (port != null) {
            port.close();
            port = null;
        }
    }
}
