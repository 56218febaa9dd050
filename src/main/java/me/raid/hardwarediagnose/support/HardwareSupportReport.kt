/*
 * Models the JSON record of a hardware-support check, serialised by Moshi with generated adapters.
 * The top-level record carries the order number, timing, a numeric result code, optional settings
 * and a list of per-project reports. Nested Report, Info and Detail types describe one such
 * report: a pass flag, the problem and target model, and which suspicions were solved.
 */
package me.raid.hardwarediagnose.support

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import me.raid.hardwarediagnose.diagnose.DiagnoseReport
import me.raid.hardwarediagnose.diagnose.DiagnoseResult
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import me.raid.hardwarediagnose.hardware.HardwareDiagnoseSettings

/**
 * With generated adapters, a key missing from the JSON takes the constructor default. orderNo,
 * qualifiedNumber, the two times, testResult, note and reports have no default, so they must be
 * present.
 */
@JsonClass(generateAdapter = true)
data class HardwareSupportReport(
        @Json(name = "title")
        val title: String = "硬件支持",
        @Json(name = "orderNumber")
        val orderNo: String,
        @Json(name = "testQualifiedNumber")
        val qualifiedNumber: Int,
        @Json(name = "testStartTime")
        val testStartTime: Long,
        @Json(name = "testEndTime")
        val testEndTime: Long,
        @Json(name = "testResult")
        val testResult: Int,
        @Json(name = "note")
        val note: String?,
        @Json(name = "testSettings")
        val testSettings: HardwareDiagnoseSettings? = null,
        @Json(name = "testNumber")
        val testNumber: Int = 1,
        @Json(name = "deviceType")
        val deviceType: Int = 0,
        @Json(name = "testType")
        val testType: Int = 2,
        @Json(name = "version")
        val version: Int = 1,

        @Json(name = "testInfo")
        val reports: List<StandardDiagnoseReport>
): DiagnoseResult, DiagnoseReport {

    /**
     * Only a testResult of exactly 1 counts as passed; 0 or any other code fails.
     */
    override fun isPassed(): Boolean = (testResult == 1)

    /**
     * result is derived from pass, so Report(pass = true, ...) writes testResult 1. Passing result
     * explicitly can make it disagree with pass.
     */
    @JsonClass(generateAdapter = true)
    data class Report(
            @Json(name = "pass")
            val pass: Boolean,
            @Json(name = "testInfo")
            val testInfo: Info,

            @Json(name = "title")
            override val title: String = "Hardware Support",
            @Json(name = "testProject")
            override val project: Int = 201,
            @Json(name = "testResult")
            override val result: Int = if (pass) 1 else 0
    ): StandardDiagnoseReport {

        // targetModel is written under the JSON key "model", and note is Info's only nullable
        // field.
        @JsonClass(generateAdapter = true)
        data class Info(
                @Json(name = "problem")
                val problem: String,
                @Json(name = "note")
                val note: String?,
                @Json(name = "model")
                val targetModel: String,

                @Json(name = "details")
                val details: List<Detail>
        ) {

            /**
             * Each entry records one suspicion and whether it was solved.
             */
            @JsonClass(generateAdapter = true)
            data class Detail(
                    @Json(name = "suspicion")
                    val suspicion: SupportGuide.Suspicion,
                    @Json(name = "solved")
                    val solved: Boolean
            )
        }

    }
}
