/*
 * Stand-in for the device maker's scale library com.ixsalia.scale (not served by any registry): talks to a
 * scale through a port. Commands are written as given; the answer is read as lines ending in LF (a CR
 * before it is dropped), each made a ScaleCommandResponse by the command factory.
 */
package com.ixsalia.scale;

import com.ixsalia.scale.command.ScaleCommandFactory;
import com.ixsalia.scale.command.SerialScaleCommandFactory;
import com.ixsalia.scale.command.UsbScaleCommandFactory;
import com.ixsalia.scale.port.ScalePort;
import com.ixsalia.scale.port.SerialPort;
import com.ixsalia.scale.port.UsbSerialPort;
import com.ixsalia.scale.response.ScaleCommandResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ScaleConnection {

    private final ScalePort port;
    private final ScaleCommandFactory factory;
    /** The part of an answer line read so far. */
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public ScaleConnection(SerialPort port, SerialScaleCommandFactory factory) {
        this.port = port;
        this.factory = factory;
    }

    public ScaleConnection(UsbSerialPort port, UsbScaleCommandFactory factory) {
        this.port = port;
        this.factory = factory;
    }

    public boolean isOpened() {
        return port.isOpen();
    }

    public void open() throws IOException {
        port.open();
    }

    public void write(byte[] data) throws IOException {
        port.write(data);
    }

    /** The next whole answer line, or null when the scale has not sent one (yet). */
    public ScaleCommandResponse read() throws IOException {
        int b;
        while ((b = port.read()) != -1) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                line.reset();
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                byte[] answer = new byte[length];
                System.arraycopy(bytes, 0, answer, 0, length);
                return factory.createResponse(answer);
            }
            line.write(b);
        }
        return null;
    }

    public void close() {
        port.close();
    }
}
