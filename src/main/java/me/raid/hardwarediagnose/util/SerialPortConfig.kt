package me.raid.hardwarediagnose.util

/**
 * Where a display is connected: a serial device path, or a USB-serial device by vendor and product id;
 * with the baud rate. A disabled config sends nothing.
 */
data class SerialPortConfig(
    val enabled: Boolean,
    val path: String?,
    val vendorId: Int,
    val productId: Int,
    val baudRate: Int
) {
    constructor(enabled: Boolean, path: String, baudRate: Int) : this(enabled, path, 0, 0, baudRate)

    constructor(enabled: Boolean, vendorId: Int, productId: Int, baudRate: Int) : this(enabled, null, vendorId, productId, baudRate)

    /**
     * True whenever no path is given, so the primary constructor with a null path also counts as
     * USB.
     */
    val isUsb get() = path == null
}
