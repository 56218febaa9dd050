/*
 * Declares the Retrofit interface for five POST endpoints under api/device, and the Moshi classes
 * for their JSON request and response bodies. Each method takes one body object and returns a Call
 * that talks to the server only when the caller runs execute() or enqueue(). The @Json names map
 * Kotlin property names to the server's field names, such as userId to "testerID". Every response
 * shares the result, msg_no and info fields, but the type of info differs by endpoint: a string,
 * an object, or a list of rules.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import me.raid.hardwarediagnose.diagnose.DiagnoseReport
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit builds the implementation through Retrofit.create. The paths have no leading slash, so
 * they are resolved relative to the base URL's path. For example, a base path of "/app/" makes
 * sendReport post to "/app/api/device/upload", whereas "/api/device/upload" would drop the "/app"
 * part.
 */
interface ServerApi {
    /**
     * 上传检测结果
     * POST /api/device/upload
     */
    @POST("api/device/upload")
    fun sendReport(@Body request: SendReportRequest): Call<SendReportResponse>

    /**
     * 检查SN冲突
     * POST /api/device/check-sn
     */
    @POST("api/device/check-sn")
    fun checkSn(@Body request: CheckSnConflictRequest): Call<CheckSnConflictResponse>

    /**
     * 检查库存记录冲突
     * POST /api/device/check-stock-record
     */
    @POST("api/device/check-stock-record")
    fun checkStockRecord(@Body request: CheckStockRecordConflictRequest): Call<CheckStockRecordConflictResponse>

    /**
     * 获取机型规则
     * POST /api/device/get-rules
     */
    @POST("api/device/get-rules")
    fun queryModelRules(@Body request: QueryModelRulesRequest): Call<QueryModelRulesResponse>

    /**
     * 上传APK安装记录
     * POST /api/device/add-install-record
     */
    @POST("api/device/add-install-record")
    fun uploadInstallApkRecord(@Body request: UploadInstallApkRecordRequest): Call<UploadInstallApkRecordResponse>

    /**
     * The report body renames userId to "testerID" and reports to "tests". Unlike the other
     * request classes it has no authKey field. All three properties are non-null, so a caller must
     * supply the tester ID, the report list and the device info before building the request.
     */
    @JsonClass(generateAdapter = true)
    data class SendReportRequest(
        @param:Json(name = "testerID") val userId: String,
        @param:Json(name = "tests") val reports: List<DiagnoseReport>,
        @param:Json(name = "deviceInfo") val deviceInfo: DeviceInfo
    )

    /**
     * All three fields are non-nullable, so the generated adapter throws JsonDataException if
     * "result", "msg_no" or "info" is missing or null. That makes the whole call fail instead of
     * returning a partial response. Here "info" is read as a plain message string.
     */
    @JsonClass(generateAdapter = true)
    data class SendReportResponse(
        @param:Json(name = "result") val success: Boolean,
        @param:Json(name = "msg_no") val msgNo: Int,
        @param:Json(name = "info") val message: String
    )

    /**
     * 检查SN冲突请求
     * POST /api/device/check-sn
     *
     */
    @JsonClass(generateAdapter = true)
    data class CheckSnConflictRequest(
        @param:Json(name = "testerID") val userId: String? = null,//检测员ID
        @param:Json(name = "authKey") val authKey: String? = null,//身份凭证
        @param:Json(name = "model") val sabaoModel: String,//机型
        @param:Json(name = "sn") val sabaoSn: String//设备序列号
    )

    /**
     * 检查SN冲突响应
     * POST /api/device/check-sn
     *
     */
    @JsonClass(generateAdapter = true)
    data class CheckSnConflictResponse(
        @param:Json(name = "result") val result: Boolean,
        @param:Json(name = "msg_no") val code: Int,
        @param:Json(name = "info") val info: Info?
    ) {
        // Unlike its siblings, this nested class has no @JsonClass(generateAdapter = true), so
        // Moshi has no generated adapter for it and falls back to its reflective adapter, which
        // reads the @Json names from the fields (hence @field:). All three fields are nullable
        // because the server may omit any of them.
        data class Info(
            @field:Json(name = "user") val userId: String?,
            @field:Json(name = "time") val uploadTime: Long?,
            @field:Json(name = "newSN") val newSn: String?
        )
    }

    /**
     * 上传APK安装记录请求
     * POST /api/device/add-install-record
     *
     */
    @JsonClass(generateAdapter = true)
    data class UploadInstallApkRecordRequest(
        @param:Json(name = "testerID") val userId: String? = null,          // 检测员ID
        @param:Json(name = "authKey") val authKey: String? = null,          // 身份凭证
        @param:Json(name = "model") val sabaoModel: String,
        @param:Json(name = "sn") val deviceIdentifier: String,
        @param:Json(name = "brand") val brand: String?,
        @param:Json(name = "industry") val industry: Int?,
        @param:Json(name = "isMT") val isMt: Int?
    )

    /**
     * APK安装记录上传响应
     * POST /api/device/add-install-record
     *
     */
    @JsonClass(generateAdapter = true)
    data class UploadInstallApkRecordResponse(
        @param:Json(name = "result") val result: Boolean,
        @param:Json(name = "msg_no") val code: Int,
        @param:Json(name = "info") val info: String?
    )

    /**
     * 机型规则查询
     * POST /api/device/get-rules
     *
     */
    @JsonClass(generateAdapter = true)
    data class QueryModelRulesRequest(
        @param:Json(name = "model") val model: String? = null
    )


    /**
     * 机型规则查询响应
     * POST /api/device/get-rules
     *
     */
    @JsonClass(generateAdapter = true)
    data class QueryModelRulesResponse(
        @param:Json(name = "result") val result: Boolean,
        @param:Json(name = "msg_no") val code: Int,
        @param:Json(name = "info") val rules: List<ModelRule>
    ) {
        /**
         * The server's "version" field becomes buildNumber, and both fields are required. If any
         * one rule lacks "model" or "version", the entire QueryModelRulesResponse fails to parse.
         * The enclosing rules list is also non-null, so an "info" of null fails the same way,
         * rather than yielding an empty list.
         */
        @JsonClass(generateAdapter = true)
        data class ModelRule(
            @param:Json(name = "model") val model: String,
            @param:Json(name = "version") val buildNumber: String
        )
    }

    /**
     * 检查库存记录冲突请求
     * POST /api/device/check-stock-record
     *
     */
    @JsonClass(generateAdapter = true)
    data class CheckStockRecordConflictRequest(
        @param:Json(name = "testerID") val userId: String? = null,//检测员ID
        @param:Json(name = "authKey") val authKey: String? = null,//身份凭证
        @param:Json(name = "sn") val deviceIdentifier: String
    )


    /**
     * 检查库存记录冲突响应
     * POST /api/device/check-stock-record
     *
     */
    @JsonClass(generateAdapter = true)
    data class CheckStockRecordConflictResponse(
        @param:Json(name = "result") val result: Boolean,
        @param:Json(name = "msg_no") val code: Int,
        @param:Json(name = "info") val info: String?
    )
}
