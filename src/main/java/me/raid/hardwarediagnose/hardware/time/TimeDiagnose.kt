/*
 * Runs the clock check on an io thread: it first syncs TrueTime through
 * TimeDiagnoseFragment.NtpSync, then compares Date() with TrueTime.now(). Any failure becomes a
 * failed report instead of an error, so HardwareDiagnose shows it as failed rather than as an
 * error.
 */
package me.raid.hardwarediagnose.hardware.time

import android.content.Context
import com.instacart.library.truetime.TrueTime
import com.squareup.moshi.Json
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import java.util.Date

/**
 * Compares the device clock with network time (NTP through TrueTime, as TimeDiagnoseFragment
 * does): passes when the sync works and the two differ by at most [MAX_OFFSET_MILLIS].
 */
class TimeDiagnose(private val context: Context) : DiagnoseTask {

    override fun getProject(): Int = 5

    override fun diagnose(): Single<out Report> = Single.fromCallable {
        TimeDiagnoseFragment.NtpSync.syncTime()
        val localTime = Date()
        val remoteTime = TrueTime.now()
        // Both times are read after the sync, so its duration does not count toward the offset;
        // e.g. a clock 90 000 ms ahead fails, since 90 000 exceeds 60 000.
        Report(Math.abs(localTime.time - remoteTime.time) <= MAX_OFFSET_MILLIS, localTime, remoteTime, null)
    }.onErrorReturn {
        // Here remoteTime is null and errorMessage carries the exception's text.
        Report(false, Date(), null, it.toString())
    }.subscribeOn(Schedulers.io())

    data class Report(
        @field:Json(name = "pass") val pass: Boolean,
        @field:Json(name = "localTime") val localTime: Date,
        @field:Json(name = "remoteTime") val remoteTime: Date?,
        @field:Json(name = "errorMessage") val errorMessage: String?,
        @field:Json(name = "title") override val title: String = "Time",
        @field:Json(name = "testProject") override val project: Int = 5,
        @field:Json(name = "testResult") override val result: Int = if (pass) 1 else 0
    ) : StandardDiagnoseReport

    companion object {
        const val MAX_OFFSET_MILLIS = 60_000L
    }
}
