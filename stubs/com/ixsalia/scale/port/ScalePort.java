/*
 * Stand-in for the device maker's scale library com.ixsalia.scale (not served by any registry): the byte
 * channel to a scale that a ScaleConnection talks through (a serial device, or a USB-serial bridge).
 */
package com.ixsalia.scale.port;

import java.io.IOException;

public interface ScalePort {
    void open() throws IOException;

    boolean isOpen();

    void write(byte[] data) throws IOException;

    /** The next byte the scale sent (0-255), or -1 when none is there now. */
    int read() throws IOException;

    void close();
}
