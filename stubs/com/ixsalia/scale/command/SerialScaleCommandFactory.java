/*
 * Stand-in for the device maker's scale library com.ixsalia.scale (not served by any registry): the answers
 * of a scale on a serial port, read as ScaleCommandFactory reads them.
 */
package com.ixsalia.scale.command;

public class SerialScaleCommandFactory extends ScaleCommandFactory {
}
