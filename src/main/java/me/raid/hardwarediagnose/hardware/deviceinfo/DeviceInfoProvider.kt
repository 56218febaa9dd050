/*
 * Gathers a DeviceInfo snapshot from Build fields, the real display metrics, /proc/cpuinfo, Wi-Fi,
 * telephony, secure settings, data storage and system properties. getDeviceInfo reads all of them
 * synchronously on the caller's thread, and readCpuInfo turns the cpuinfo file into the key map
 * behind cpuId and cpuType.
 */
package me.raid.hardwarediagnose.hardware.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import me.raid.hardwarediagnose.util.SystemProps
import java.io.File

object DeviceInfoProvider {

    @SuppressLint("HardwareIds")
    @Suppress("DEPRECATION")
    fun getDeviceInfo(context: Context): DeviceInfo {
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        val cpuInfo = readCpuInfo()
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val deviceId = DeviceReportInfoFactory.getImei(context)
        return DeviceInfo(
            model = Build.MODEL,
            serial = Build.SERIAL,
            cpuId = cpuInfo["Serial"],
            screenResolution = "${metrics.widthPixels}x${metrics.heightPixels}",
            wlanMac = wifi?.connectionInfo?.macAddress,
            imei = DeviceReportInfoFactory.formatImei(deviceId),
            sabaoSerial = SystemProps.getProperty("persist.sys.sn"),
            sabaoModel = SystemProps.getProperty("persist.sys.model"),
            brand = Build.BRAND,
            motherboard = Build.BOARD,
            manufacturer = Build.MANUFACTURER,
            name = Build.DEVICE,
            id = Build.ID,
            fingerprint = Build.FINGERPRINT,
            abi = Build.CPU_ABI,
            abi2 = Build.CPU_ABI2,
            cpuCores = Runtime.getRuntime().availableProcessors(),
            cpuType = cpuInfo["Hardware"] ?: cpuInfo["model name"],
            androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
            pixelDensity = metrics.densityDpi,
            storage = StatFs(Environment.getDataDirectory().path).totalBytes,
            root = listOf("/system/bin/su", "/system/xbin/su").any { File(it).exists() },
            deviceId = deviceId
        )
    }

    // "key : value" lines of /proc/cpuinfo; the first value of each key is kept
    private fun readCpuInfo(): Map<String, String> = try {
        File("/proc/cpuinfo").readLines()
            .filter { it.contains(':') }
            .map { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
            .reversed().toMap()
    } catch (e: Exception) {
        // Any read failure gives an empty map, which leaves cpuId and cpuType null.
        emptyMap()
    }
}
