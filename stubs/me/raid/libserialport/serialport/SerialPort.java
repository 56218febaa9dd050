/*
 * Stand-in for the device maker's serial-port library me.raid.libserialport (not served by any registry).
 * A serial device is opened as a file: reads from its start, writes appended at its end (a file has no
 * line settings, so the baud rate and flags are not applied). Paths are looked up under the directory named
 * by the system property "serialport.root" (default: the file system root), where a test makes its devices.
 */
package me.raid.libserialport.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private final FileInputStream input;
    private final FileOutputStream output;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        File file = onHost(device.getPath());
        input = new FileInputStream(file);
        output = new FileOutputStream(file, true);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            input.close();
            output.close();
        } catch (IOException ignored) {
        }
    }

    /** Where the device path [path] lies on this machine: under "serialport.root" when that is set. */
    static File onHost(String path) {
        return new File(System.getProperty("serialport.root", "") + path);
    }
}
