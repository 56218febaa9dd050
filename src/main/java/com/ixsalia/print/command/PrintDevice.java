package com.ixsalia.print.command;

/**
 * 打印设备
 * <p>The device a {@link PrintJobCreator}'s printer is attached to: it takes the jobs of the printers it
 * accepts, as a {@link PrintListener}.</p>
 */
public interface PrintDevice extends PrintListener {
}
