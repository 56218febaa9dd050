/*
 * Drives a light through GPIO 56 by having a shell command write 1 or 0 to its data file.
 */
package me.raid.hardwarediagnose.hardware.light;

import common.util.system.shell.ShellExecutor;

public class GpioLight implements LightController {
    @Override
    public void setOn(boolean on) {
        if(on) {
            ShellExecutor.execute("echo 1 > /sys/class/gpio/gpio56/data");
        } else {
            ShellExecutor.execute("echo 0 > /sys/class/gpio/gpio56/data");
        }
    }
}
