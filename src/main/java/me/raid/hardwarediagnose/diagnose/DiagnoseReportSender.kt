/*
 * Declares the request and response bodies for sending diagnose reports. Moshi generates an
 * adapter for each, and the @Json names set the JSON keys.
 */
package me.raid.hardwarediagnose.diagnose

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfo

interface DiagnoseReportSender {
    /**
     * All three fields are non-null with no defaults, so the generated adapter requires each key.
     */
    @JsonClass(generateAdapter = true)
    data class SendRequest(
        @Json(name = "testerID")
        val userId: String,
        @Json(name = "tests")
        val reports: List<DiagnoseReport>,
        @Json(name = "deviceInfo")
        val deviceInfo: DeviceInfo
    )

    /**
     * Unlike the upload-record response, info is non-nullable here, so a reply without a message
     * fails to parse.
     */
    @JsonClass(generateAdapter = true)
    data class SendResponse(
        @Json(name = "result")
        val success: Boolean,
        @Json(name = "msg_no")
        val msgNo: Int,
        @Json(name = "info")
        val message: String
    ) {
        companion object
    }
}
