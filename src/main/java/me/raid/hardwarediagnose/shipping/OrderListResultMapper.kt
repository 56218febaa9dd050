/*
 * Runs a prepared order-list call synchronously, so the activity uses it inside an RxJava map
 * running on the io scheduler.
 */
package me.raid.hardwarediagnose.shipping

import io.reactivex.functions.Function
import retrofit2.Call
import retrofit2.Response

object OrderListResultMapper: Function<Call<ShippingReportApi.QueryOrderListResponse>, Response<ShippingReportApi.QueryOrderListResponse>> {
    override fun apply(t: Call<ShippingReportApi.QueryOrderListResponse>): Response<ShippingReportApi.QueryOrderListResponse> = t.execute()
}
