package me.raid.hardwarediagnose.hardware.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager

object DeviceReportInfoFactory {

    /**
     * The IMEI needs READ_PHONE_STATE, which MainActivity asks for; without it, or without telephony, null.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    @Suppress("DEPRECATION")
    fun getImei(context: Context): String? = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.deviceId
    } catch (e: SecurityException) {
        null
    }

    /**
     * Null, empty and blank values all give "unknown", so the upload never carries an empty IMEI.
     */
    fun formatImei(imei: String?): String = if (imei.isNullOrBlank()) "unknown" else imei
}
