package me.raid.hardwarediagnose.hardware.light

import b.a.i_2
import b.a.k.b_2
import b.a.p
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfoProvider
import me.raid.hardwarediagnose.util.slsLogger

class LightDiagnose(
    private val config: Config
) : DiagnoseTask {

    private val progress = b_2.a<Progress>()
    fun observeProgress(): i_2<out Progress> = progress

    override val count: Int = 11

    override fun diagnose(): p<out Report> {
        val deviceInfo = DeviceInfoProvider.getDeviceInfo(App.getInstance())
        val device = deviceInfo.model
        slsLogger(App.getInstance()).sendLine("crash", deviceInfo.toString())
        // The light is picked by the device model; for a known model, a missing control file gives
        // an empty array and the same passing report.
        return p.a(device).b {
            when (device) {
                "LB10" -> {
                    if (File("/twinkling_light").exists()) {
                        progress.b_(Progress("found /twinkling_light"))
                        arrayOf(TwinkleLight())
                    } else {
                        progress.b_(Progress("no device found, tried /twinkling_light"))
                        emptyArray()
                    }
                }
                "S21" -> {
                    if (File("/sys/class/gpio/gpio56/data").exists()) {
                        progress.b_(Progress("found /sys/class/gpio/gpio56/data"))
                        arrayOf(GpioLight())
                    } else {
                        progress.b_(Progress("no device found, tried /sys/class/gpio/gpio56/data"))
                        emptyArray()
                    }
                }
                else -> {
                    progress.b_(Progress("no device found"))
                    emptyArray()
                }
            }
        }.a { lights ->
            if (lights.isEmpty()) {
                // No matching light still counts as a pass, with an extra of "no device" and an
                // empty lights list.
                p.a(Report(true, emptyList(), "no device"))
            } else {
                // Ticks come every interval in timeUnit and stop after maxCount, so with the
                // defaults blinking takes about ten seconds.
                i_2.a(config.interval, config.timeUnit)
                    .b(config.maxCount)
                    .a { tick ->
                        for (light in lights) {
                            // Even ticks turn the lights on and odd ticks turn them off, so the
                            // default of ten ticks gives five on and five off, starting with on.
                            val state = tick.toInt() % 2 == 0
                            progress.b_(Progress("set $light to $state"))
                            light.setOn(state)
                        }
                    }
                    // the collected value is unused; this only waits for the blinking to finish
                    .a(Callable { 0 }, b.a.d.b_2<Int, Long> { count, _ -> count })
                    .b<Report> { Report(true, lights.map { it.toString() }, null) }
                    .c<Report> { err ->
                        Report(false, lights.map { it.toString() }, err.message)
                    }
            }
        }
    }

    data class Config(
        val interval: Long,
        val timeUnit: TimeUnit,
        val maxCount: Long
    ) {
        data class Builder(
            var interval: Long = 1,
            var timeUnit: TimeUnit = TimeUnit.SECONDS,
            var maxCount: Long = 10
        ) {
            fun build() = Config(interval, timeUnit, maxCount)
        }
    }

    data class Progress(val logLine: String)

    @JsonClass(generateAdapter = true)
    data class Report(
        @Json(name = "pass") val pass: Boolean,
        @Json(name = "lights") val lights: List<String>,
        @Json(name = "extra") val extra: String?,
        @Json(name = "title") override val title: String = "Device Light",
        @Json(name = "testProject") override val project: Int = 11,
        @Json(name = "testResult") override val result: Int = if (pass) 1 else 0
    ) : StandardDiagnoseReport

    companion object {
    }
}
