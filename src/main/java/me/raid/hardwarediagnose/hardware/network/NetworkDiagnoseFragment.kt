/*
 * Displays a network diagnosis as text in layout_log. Once the fragment starts, a 500 ms timer
 * runs NetworkDiagnose on the hosting activity, and the report is delivered on the main thread to
 * LifecycleAwareObserver, which is given the fragment lifecycle and ON_STOP; failures go to
 * ErrorConsumer. buildReportText makes one block per interface, and formatInterface turns each
 * info map into labelled lines.
 */
package me.raid.hardwarediagnose.hardware.network

import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.LifecycleAwareObserver
import java.util.concurrent.TimeUnit

class NetworkDiagnoseFragment : Fragment() {

    /**
     * Shared error handler: a failed diagnosis only prints its stack trace, so the log view keeps
     * whatever text it already had.
     */
    object ErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            logError(t)
        }

        private fun logError(e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_log, container, false)
    }

    override fun onStart() {
        super.onStart()
        // This runs on every onStart, so coming back to the fragment starts a fresh diagnosis
        // after the same delay.
        Observable.timer(500, TimeUnit.MILLISECONDS)
            .flatMap {
                // activity!! throws if the fragment is no longer attached when the timer fires.
                NetworkDiagnose(activity!!)
                    .diagnose()
                    .toObservable()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                LifecycleAwareObserver.create(
                    lifecycle,
                    Lifecycle.Event.ON_STOP,
                    Consumer<NetworkDiagnose.Report> {
                        (requireView().findViewById(R.id.tv_log) as TextView).text = buildReportText(it)
                    },
                    ErrorConsumer))
    }

    private fun requireView(): View = view!!

    /**
     * Blocks follow the map's iteration order, and an empty networkInfo gives an empty string.
     */
    private fun buildReportText(report: NetworkDiagnose.Report): String {
        val builder = StringBuilder()
        val interfaces = report.networkInfo.keys
        for (ifName in interfaces) {
            val infoMap = report.networkInfo[ifName]!!
            builder.append(formatInterface(ifName, infoMap))
        }
        return builder.toString()
    }

    private fun formatInterface(ifName: String, infoMap: Map<String, String>): String {
        val builder = StringBuilder()
        builder.append(
            """
            $ifName:
                可用性: ${infoMap["Available"]}
                连接状态: ${infoMap["Connected"]}
                漫游: ${infoMap["Roaming"]}
        """.trimIndent())

        // Interface names match case-insensitively, so "wifi" also gets the Wi-Fi lines, while any
        // other name gets only the common block. A key absent from infoMap prints as "null",
        // because a string template renders a null lookup that way.
        when {
            "WIFI".equals(ifName, true) ->
                builder.append("\n\n" + (
                        "                        IP 地址: ${infoMap["IP address"]}\n" +
                        "                        信号强度: ${infoMap["RSSI"]}dB\n" +
                        "                        MAC 地址: ${infoMap["MAC address"]}\n" +
                        "                        连接速度: ${infoMap["Link speed"]}Mbps\n" +
                        "                        频率: ${infoMap["Frequency"]}MHz\n" +
                        "                ").trimIndent().trimMargin())
            "ETHERNET".equals(ifName, true) ->
                builder.append("\n\n" + (
                        "                        名称: ${infoMap["Name"]}\n" +
                        "                        MAC 地址: ${infoMap["Hardware address"]}\n" +
                        "                        IP 地址: ${infoMap["Address"]}\n" +
                        "                ").trimIndent().trimMargin())
        }
        // The trailing newline separates this block from the next interface's block.
        builder.append("\n")
        return builder.toString()
    }
}
