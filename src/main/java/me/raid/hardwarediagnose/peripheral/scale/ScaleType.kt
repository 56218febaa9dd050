/*
 * Names the two scale links ScaleReader handles: USB-to-serial and serial.
 */
package me.raid.hardwarediagnose.peripheral.scale

enum class ScaleType {
    SCALE_TYPE_USB_TO_SERIAL, SCALE_TYPE_SERIAL
}
