/*
 * Grades the device's sabaoModel string into a SabaoModelResult, evaluated lazily when the
 * returned Single is subscribed.
 */
package me.raid.hardwarediagnose.hardware.deviceinfo.check

import io.reactivex.Single
import me.raid.hardwarediagnose.diagnose.DiagnoseResult
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfo

class SabaoModelCheck(private val info: DeviceInfo) {
    fun check(): Single<out SabaoModelResult> = Single.fromCallable {
        // The order decides which failure wins: blank or "unknown" first, then whitespace, then
        // lowercase. So "ab c" reports CONTAIN_WHITESPACE, and a whitespace-only value reports
        // NOT_EXIST.
        when {
            info.sabaoModel.isNullOrBlank() -> SabaoModelResult.NOT_EXIST
            info.sabaoModel == "unknown" -> SabaoModelResult.NOT_EXIST
            info.sabaoModel.any { it.isWhitespace() } -> SabaoModelResult.CONTAIN_WHITESPACE
            info.sabaoModel.any { it.isLowerCase() } -> SabaoModelResult.CONTAIN_LOWERCASE
            else -> SabaoModelResult.PASS
        }
    }

    enum class SabaoModelResult(private val passed: Boolean) : DiagnoseResult {
        PASS(true),
        NOT_EXIST(false),
        CONTAIN_WHITESPACE(false),
        CONTAIN_LOWERCASE(false);

        override fun isPassed(): Boolean {
            return passed
        }
    }
}
