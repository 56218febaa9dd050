/*
 * Grades the device's serial into a SerialNumberResult inside a Single that runs on subscription.
 */
package me.raid.hardwarediagnose.hardware.deviceinfo.check

import io.reactivex.Single
import me.raid.hardwarediagnose.diagnose.DiagnoseResult
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfo

class SerialNumberCheck(private val info: DeviceInfo) {
    fun check(): Single<out SerialNumberResult> = Single.fromCallable {
        when {
            info.serial == null -> SerialNumberResult.NOT_EXIST
            // Blank must be tested before all(), which returns true on an empty string and would
            // otherwise report ALL_ZERO. For example, "0000" gives ALL_ZERO and "00A1" passes.
            info.serial.isBlank() -> SerialNumberResult.BLANK
            info.serial.all { it == '0' } -> SerialNumberResult.ALL_ZERO
            else -> SerialNumberResult.PASS
        }
    }

    enum class SerialNumberResult(private val passed: Boolean) : DiagnoseResult {
        PASS(true),
        NOT_EXIST(false),
        BLANK(false),
        ALL_ZERO(false);

        override fun isPassed(): Boolean {
            return passed
        }
    }
}
