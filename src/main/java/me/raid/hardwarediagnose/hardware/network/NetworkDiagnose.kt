/*
 * Builds the network report in two stages on an io thread: first each ConnectivityManager type
 * name maps to its Available, Connected and Roaming flags, then the WifiDiagnose report is merged
 * under WIFI and the eth0 interface under ETHERNET. The linked map keeps insertion order, so the
 * extra text lists the types in the order the system gave them.
 */
package me.raid.hardwarediagnose.hardware.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.squareup.moshi.Json
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.hardware.wifi.WifiDiagnose
import java.net.NetworkInterface

/**
 * Reports each network type (Available / Connected / Roaming), the Wi-Fi details and the Ethernet
 * interface; passes when some network is connected.
 */
class NetworkDiagnose(private val context: Context) : DiagnoseTask {

    override fun getProject(): Int = 3

    @Suppress("DEPRECATION")
    override fun diagnose(): Single<Report> = Single.fromCallable {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = linkedMapOf<String, Map<String, String>>()
        for (network in connectivity.allNetworkInfo) {
            info[network.typeName] = mapOf(
                "Available" to network.isAvailable.toString(),
                "Connected" to network.isConnected.toString(),
                "Roaming" to network.isRoaming.toString()
            )
        }
        info
    }.flatMap { info ->
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        WifiDiagnose(wifiManager).collectReport().map { wifi ->
            info["WIFI"] = info["WIFI"].orEmpty() + wifi.info.filterValues { it != null }.mapValues { it.value!! }
            NetworkInterface.getByName("eth0")?.let { eth ->
                info["ETHERNET"] = info["ETHERNET"].orEmpty() + mapOf(
                    "Name" to eth.name,
                    "Hardware address" to (eth.hardwareAddress ?: ByteArray(0)).joinToString(":") { "%02X".format(it) },
                    "Address" to eth.inetAddresses.toList().joinToString { it.hostAddress }
                )
            }
            Report(
                info.values.any { it["Connected"] == "true" },
                info,
                info.entries.joinToString("\n") { "${it.key}: ${it.value}" }
            )
        }
    }.subscribeOn(Schedulers.io())

    data class Report(
        @field:Json(name = "pass") val pass: Boolean,
        @field:Json(name = "info") val networkInfo: Map<String, Map<String, String>>,
        @field:Json(name = "extra") val extraInfo: String?,
        @field:Json(name = "title") override val title: String = "Network",
        @field:Json(name = "testProject") override val project: Int = 3,
        @field:Json(name = "testResult") override val result: Int = if (pass) 1 else 0
    ) : StandardDiagnoseReport
}
