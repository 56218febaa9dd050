/*
 * Describes a Retrofit service with four POST endpoints whose bodies and replies Moshi converts
 * through generated adapters. Each request carries testerID and authKey, which default to null,
 * and each reply shares a result and msg_no envelope whose info payload changes shape per
 * endpoint. Orders are identified by the pair of sn and deliveryNumber, which the detail and
 * update requests both require. Each method returns an unstarted Call that the caller must execute
 * or enqueue.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ShippingReportApi {
    /**
     * The relative path resolves against the base URL of the Retrofit instance, so it must not
     * begin with a slash.
     */
    @POST("api/device/query-order-list")
    fun queryOrderList(
        @Body request: QueryOrderListRequest
    ): Call<QueryOrderListResponse>

    /**
     * Info in the reply holds two counts, total and passed, and is null when the server omits it.
     */
    @POST("api/device/query-total-order-amount")
    fun queryTotalOrderAmount(
        @Body request: QueryTotalOrderRequest
    ): Call<QueryTotalOrderResponse>

    /**
     * Unlike the other replies, this one declares info as non-null, so a reply without info makes
     * Moshi throw while parsing.
     */
    @POST("api/device/query-order-detail")
    fun queryOrderDetail(
        @Body request: QueryOrderDetailRequest
    ): Call<QueryOrderDetailResponse>

    /**
     * The new status goes out as a plain Int; this interface does not limit which values are
     * allowed.
     */
    @POST("api/device/update-order")
    fun updateOrder(
        @Body request: SetOrderStatusRequest
    ): Call<SetOrderStatusResponse>

    /**
     * Moshi omits null properties by default, so an unset userId or authKey is left out of the
     * JSON rather than sent as null.
     */
    @JsonClass(generateAdapter = true)
    data class QueryTotalOrderRequest(
        @Json(name = "testerID") val userId: String? = null,
        @Json(name = "authKey") val authKey: String? = null
    )

    @JsonClass(generateAdapter = true)
    data class QueryTotalOrderResponse(
        @Json(name = "result") val result: Boolean,
        @Json(name = "msg_no") val code: Int,
        @Json(name = "info") val info: Info?
    ) {
        @JsonClass(generateAdapter = true)
        data class Info(
            @Json(name = "total") val total: Int,
            @Json(name = "passed") val passed: Int
        )
    }

    @JsonClass(generateAdapter = true)
    data class QueryOrderListRequest(
        @Json(name = "testerID") val userId: String? = null,
        @Json(name = "authKey") val authKey: String? = null
    )

    /**
     * A null info is a different case from an empty list, so callers must check both.
     */
    @JsonClass(generateAdapter = true)
    data class QueryOrderListResponse(
        @Json(name = "result") val result: Boolean,
        @Json(name = "msg_no") val code: Int,
        @Json(name = "info") val info: List<Order>?
    ) {
        /**
         * Every field here is non-null except note, so an order missing any other key fails to
         * parse.
         */
        @JsonClass(generateAdapter = true)
        data class Order(
            @Json(name = "model") val sabaoModel: String,
            @Json(name = "sn") val sabaoSn: String,
            @Json(name = "deliveryNumber") val trackingNumber: String,
            @Json(name = "apk") val apkInfo: String,
            @Json(name = "note") val note: String?,
            @Json(name = "status") val status: Int
        ) {
            companion object
        }
    }

    @JsonClass(generateAdapter = true)
    data class QueryOrderDetailRequest(
        @Json(name = "testerID") val userId: String? = null,
        @Json(name = "authKey") val authKey: String? = null,
        @Json(name = "sn") val sabaoSn: String,
        @Json(name = "deliveryNumber") val trackingNumber: String
    )

    @JsonClass(generateAdapter = true)
    data class QueryOrderDetailResponse(
        @Json(name = "result") val result: Boolean,
        @Json(name = "msg_no") val code: Int,
        @Json(name = "info") val info: Info
    ) {
        /**
         * The report and error fields are both nullable, so the reply type does not enforce that
         * exactly one of them is present.
         */
        @JsonClass(generateAdapter = true)
        data class Info(
            @Json(name = "data") val report: Report?,
            @Json(name = "error") val error: String?
        )

        @JsonClass(generateAdapter = true)
        data class Report(
            @Json(name = "model") val sabaoModel: String,
            @Json(name = "sn") val sabaoSn: String,
            @Json(name = "deliveryNumber") val trackingNumber: String,
            @Json(name = "apk") val apkInfo: String,
            @Json(name = "note") val note: String?,
            @Json(name = "status") val status: Int,
            @Json(name = "productionCheckResult") val productionQaResult: Int,
            @Json(name = "hardwareCheckResult") val hardwareTestResult: Int
        ) {
            companion object
        }

        companion object
    }

    @JsonClass(generateAdapter = true)
    data class SetOrderStatusRequest(
        @Json(name = "testerID") val userId: String? = null,
        @Json(name = "authKey") val authKey: String? = null,
        @Json(name = "sn") val sabaoSn: String,
        @Json(name = "deliveryNumber") val trackingNumber: String,
        @Json(name = "status") val newStatus: Int
    )

    /**
     * Info here is a nullable string rather than an object.
     */
    @JsonClass(generateAdapter = true)
    data class SetOrderStatusResponse(
        @Json(name = "result") val result: Boolean,
        @Json(name = "msg_no") val code: Int,
        @Json(name = "info") val info: String?
    )
}
