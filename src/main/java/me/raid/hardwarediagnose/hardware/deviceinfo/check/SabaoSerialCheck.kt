/*
 * Applies the same ordered grading as the model check to the device's sabaoSerial and wraps the
 * outcome in a Single that runs on subscription.
 */
package me.raid.hardwarediagnose.hardware.deviceinfo.check

import io.reactivex.Single
import me.raid.hardwarediagnose.diagnose.DiagnoseResult
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfo

class SabaoSerialCheck(private val info: DeviceInfo) {
    fun check(): Single<out SabaoSerialResult> = Single.fromCallable {
        when {
            // The null-or-blank test must come first so that the later any() calls never see null,
            // and a literal "unknown" also counts as absent.
            info.sabaoSerial.isNullOrBlank() -> SabaoSerialResult.NOT_EXIST
            info.sabaoSerial == "unknown" -> SabaoSerialResult.NOT_EXIST
            info.sabaoSerial.any { it.isWhitespace() } -> SabaoSerialResult.CONTAIN_WHITESPACE
            info.sabaoSerial.any { it.isLowerCase() } -> SabaoSerialResult.CONTAIN_LOWERCASE
            else -> SabaoSerialResult.PASS
        }
    }

    enum class SabaoSerialResult(private val passed: Boolean) : DiagnoseResult {
        PASS(true),
        LENGTH_SHORTER_THAN_21(false),
        CONTAIN_WHITESPACE(false),
        CONTAIN_LOWERCASE(false),
        NOT_EXIST(false);

        override fun isPassed(): Boolean {
            return passed
        }
    }
}
