/*
 * Stand-in for the device maker's scale library com.ixsalia.scale (not served by any registry): the answers
 * of a scale behind a USB-serial bridge, read as ScaleCommandFactory reads them; one shared instance.
 */
package com.ixsalia.scale.command;

public class UsbScaleCommandFactory extends ScaleCommandFactory {

    private static final UsbScaleCommandFactory INSTANCE = new UsbScaleCommandFactory();

    public static UsbScaleCommandFactory getInstance() {
        return INSTANCE;
    }
}
