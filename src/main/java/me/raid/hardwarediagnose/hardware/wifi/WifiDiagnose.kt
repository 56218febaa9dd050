/*
 * Gathers the current Wi-Fi connection's details into a string map and wraps it in a serializable
 * Report, emitted through an RxJava Single. collectReport reads the connection info lazily and
 * fills in SSID, signal, link speed, frequency and IP. It takes the MAC from readMacAddress, which
 * falls back to the network interface list when the manager gives no usable address.
 */
package me.raid.hardwarediagnose.hardware.wifi

import android.annotation.SuppressLint
import android.net.wifi.WifiManager
import android.os.Build
import io.reactivex.Single
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.net.NetworkInterface
import me.raid.hardwarediagnose.diagnose.DiagnoseReport
import me.raid.hardwarediagnose.util.FrameRateMonitor
import android.text.format.Formatter

class WifiDiagnose(private val wifiManager: WifiManager) {
    @JsonClass(generateAdapter = true)
    data class Report(
        @Json(name = "info") val info: Map<String, String?>
    ) : DiagnoseReport {
        @Json(name = "title")
        private val title: String = "Wifi"
    }

    @SuppressLint("HardwareIds")
    fun collectReport(): Single<out Report> {
        // fromCallable defers reading the connection info until subscription, so each subscriber
        // gets a fresh snapshot.
        return Single.fromCallable {
            wifiManager.connectionInfo
        }.map { info ->
            hashMapOf<String, String?>().apply {
                put("SSID", info.ssid)
                put("MAC address", readMacAddress(wifiManager))
                put("RSSI", info.rssi.toString())
                put("Link speed", info.linkSpeed.toString())
                // WifiInfo.getFrequency exists only from API 21, so older devices omit this key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    put("Frequency", info.frequency.toString())
                }
                // ipAddress is an int, and Formatter renders it as a dotted IPv4 string.
                put("IP address", Formatter.formatIpAddress(info.ipAddress))
            }
        }.map {
            Report(it)
        }
    }

    @SuppressLint("HardwareIds")
    private fun readMacAddress(manager: WifiManager): String? {
        var mac: String? = manager.connectionInfo.macAddress
        // Newer Android versions hide the real MAC, so fall back to the wlan0 interface
        if ("02:00:00:00:00:00" == mac || mac == null) {
            val ns = NetworkInterface.getNetworkInterfaces()
            if (ns != null) {
                for (networkInterface in ns) {
                    if (!networkInterface.name.equals("wlan0", true)) {
                        continue
                    }
                    // Each byte becomes two uppercase hex digits joined by colons, so bytes 0x0A
                    // and 0x1B give 0A:1B; a null hardware address returns the placeholder or null
                    // unchanged.
                    val b = networkInterface.hardwareAddress
                    when (b) {
                        null -> return mac
                        else -> mac = FrameRateMonitor.join(":", b.map { hex ->
                            "%02X".format(hex)
                        })
                    }
                }
            }
        }
        return mac
    }
}
