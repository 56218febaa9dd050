/*
 * Chooses light controllers by device model and whether a fixed file path exists, then blinks them
 * on a timer and turns the outcome into a Report. Status lines go out through a shared
 * PublishSubject while diagnose() runs. A PublishSubject does not replay, so observeProgress()
 * must be subscribed before the returned Single is subscribed, or early lines are lost. Config,
 * usually made through its Builder, sets the tick length and the tick count.
 */
package me.raid.hardwarediagnose.hardware.light

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiConsumer
import io.reactivex.subjects.PublishSubject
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

    private val progress = PublishSubject.create<Progress>()
    fun observeProgress(): Observable<out Progress> = progress

    /**
     * This matches the default project value that Report writes as testProject.
     */
    override fun getProject(): Int = 11

    override fun diagnose(): Single<out Report> {
        // This lookup and the log line run as soon as diagnose() is called, not when the Single is
        // subscribed.
        val deviceInfo = DeviceInfoProvider.getDeviceInfo(App.getInstance())
        val device = deviceInfo.model
        App.getInstance().slsLogger.sendLine("crash", deviceInfo.toString())
        // The choice of controllers runs at subscription. A known model whose file is missing gets
        // the same empty array as an unknown model.
        return Single.just(device).map {
            when (device) {
                "LB10" -> {
                    if (File("/twinkling_light").exists()) {
                        progress.onNext(Progress("found /twinkling_light"))
                        arrayOf<LightController>(TwinkleLight())
                    } else {
                        progress.onNext(Progress("no device found, tried /twinkling_light"))
                        emptyArray()
                    }
                }
                "S21" -> {
                    if (File("/sys/class/gpio/gpio56/data").exists()) {
                        progress.onNext(Progress("found /sys/class/gpio/gpio56/data"))
                        arrayOf<LightController>(GpioLight())
                    } else {
                        progress.onNext(Progress("no device found, tried /sys/class/gpio/gpio56/data"))
                        emptyArray()
                    }
                }
                else -> {
                    progress.onNext(Progress("no device found"))
                    emptyArray()
                }
            }
        }.flatMap { lights ->
            if (lights.isEmpty()) {
                // With no controllers, the report still passes and carries "no device" as its
                // extra text.
                Single.just(Report(true, emptyList(), "no device"))
            } else {
                // The stream emits ticks 0, 1, 2 and so on, one per interval, and take() stops it
                // after maxCount ticks. If setOn throws, the error becomes a failing Report that
                // holds the error message. Otherwise the report passes and lists each controller's
                // toString().
                Observable.interval(config.interval, config.timeUnit)
                    .take(config.maxCount)
                    .doOnNext { tick ->
                        for (light in lights) {
                            // Even ticks turn the lights on and odd ticks turn them off. With the
                            // defaults of 10 ticks one second apart, the lights toggle ten times
                            // and tick 9 sets them off.
                            val state = tick.toInt() % 2 == 0
                            progress.onNext(Progress("set $light to $state"))
                            light.setOn(state)
                        }
                    }
                    // The lights end off, however many ticks ran or if the run was stopped.
                    .doFinally { lights.forEach { it.setOn(false) } }
                    // the collected value is unused; this only waits for the blinking to finish
                    .collect(Callable { 0 }, BiConsumer<Int, Long> { count, _ -> count })
                    .map<Report> { Report(true, lights.map { it.toString() }, null) }
                    .onErrorReturn { err ->
                        Report(false, lights.map { it.toString() }, err.message)
                    }
            }
        }
    }

    /**
     * maxCount is the number of ticks, not the number of on/off cycles. Each cycle uses two ticks.
     */
    data class Config(
        val interval: Long,
        val timeUnit: TimeUnit,
        val maxCount: Long
    ) {
        /**
         * The defaults give ten ticks, one second apart. The setters return Unit, so calls cannot
         * be chained.
         */
        data class Builder(
            private var interval: Long = 1,
            private var timeUnit: TimeUnit = TimeUnit.SECONDS,
            private var maxCount: Long = 10
        ) {
            fun setInterval(interval: Long) {
                this.interval = interval
            }

            fun setTimeUnit(timeUnit: TimeUnit) {
                this.timeUnit = timeUnit
            }

            fun setMaxCount(maxCount: Long) {
                this.maxCount = maxCount
            }

            fun build() = Config(interval, timeUnit, maxCount)
        }
    }

    data class Progress(val logLine: String)

    /**
     * Unless result is given, it is derived from pass as 1 for true and 0 for false.
     */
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
