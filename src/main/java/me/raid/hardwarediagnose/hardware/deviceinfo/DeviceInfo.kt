package me.raid.hardwarediagnose.hardware.deviceinfo

import com.squareup.moshi.Moshi

/**
 * What the app knows of the device; sent to the server with every report. The vendor ("sabao") serial and
 * model are the persist.sys.sn / persist.sys.model properties; cpuId is the Serial line of /proc/cpuinfo.
 * Its text form is the JSON object that the uploads carry.
 */
data class DeviceInfo(
    val model: String,
    val serial: String,
    val cpuId: String?,
    val screenResolution: String,
    val wlanMac: String?,
    val imei: String,
    val sabaoSerial: String?,
    val sabaoModel: String?,
    val brand: String,
    val motherboard: String,
    val manufacturer: String,
    val name: String,
    val id: String,
    val fingerprint: String,
    val abi: String,
    val abi2: String,
    val cpuCores: Int,
    val cpuType: String?,
    val androidId: String?,
    val pixelDensity: Int,
    val storage: Long,
    val root: Boolean,
    val deviceId: String?
) {
    /**
     * Each call builds a new Moshi and encodes every field, so logging or a string template pays
     * for a full JSON encoding.
     */
    override fun toString(): String = Moshi.Builder().build().adapter(DeviceInfo::class.java).toJson(this)
}
