/*
 * Common switch for the lights: true turns a light on, false turns it off.
 */
package me.raid.hardwarediagnose.hardware.light;

public interface LightController {
    void setOn(boolean on);
}
