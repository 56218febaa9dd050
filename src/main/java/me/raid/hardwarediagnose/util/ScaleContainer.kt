package me.raid.hardwarediagnose.util

import com.ixsalia.scale.ScaleConnection
import com.ixsalia.scale.command.SerialScaleCommandFactory
import com.ixsalia.scale.port.SerialPort
import java.io.File

/**
 * Holds the scale connection in use and reads the weight through it: the read command 55 AA, then up to
 * six reads of the answer.
 */
class ScaleContainer private constructor() {

    /**
     * Only one connection is held; setting another closes the old one first.
     */
    private var scaleConnection: ScaleConnection? = null

    /** The connection held before is closed. */
    fun setScaleConnection(connection: ScaleConnection) {
        scaleConnection?.close()
        scaleConnection = connection
    }

    /** Connects to the scale on the serial device at [path] (9600 baud) and reads it. */
    fun readSerialWeight(path: String): Double? {
        // Every call replaces the held connection, so the previous one is closed even when the
        // path is the same.
        setScaleConnection(ScaleConnection(SerialPort(File(path), 9600, 0), SerialScaleCommandFactory()))
        return readWeight()
    }

    /** The weight, or null with no connection or when the scale gave no answer. */
    fun readWeight(): Double? {
        val connection = scaleConnection ?: return null
        if (!connection.isOpened()) {
            connection.open()
        }
        connection.write(byteArrayOf(0x55, 0xAA.toByte()))
        var response = connection.read()
        // tries counts the reads made. The loop tests it before raising it and stops at 6, so
        // there are at most six reads in all.
        var tries = 1
        while (response == null && tries++ < 6) {
            response = connection.read()
        }
        // Null here means all six reads gave no answer.
        return response?.getWeight()
    }

    companion object {
        private val instance = ScaleContainer()

        fun getInstance() = instance
    }
}
