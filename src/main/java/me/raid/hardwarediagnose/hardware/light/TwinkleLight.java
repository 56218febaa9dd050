/*
 * Switches a light by having a shell command write 1 for on or 0 for off to /twinkling_light.
 */
package me.raid.hardwarediagnose.hardware.light;

import common.util.system.shell.ShellExecutor;

public class TwinkleLight implements LightController {
    @Override
    public void setOn(boolean on) {
        if(on) {
            ShellExecutor.execute("echo 1 > /twinkling_light");
        } else {
            ShellExecutor.execute("echo 0 > /twinkling_light");
        }
    }
}
