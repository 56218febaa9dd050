package me.raid.hardwarediagnose.hardware

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Numbers the runs: nextId counts up from 1; orderNumber names a run by its time and next id.
 */
class HardwareDiagnoseIdProvider {
    private var lastId = 0

    fun nextId(): Int = ++lastId

    /**
     * Each read consumes a new id, so two reads never give the same number. The id is not
     * zero-padded.
     */
    val orderNumber: String
        get() = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()) + nextId()
}
