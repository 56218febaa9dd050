/*
 * Runs a prepared total-order call synchronously, so the activity uses it inside an RxJava map
 * running on the io scheduler.
 */
package me.raid.hardwarediagnose.shipping

import io.reactivex.functions.Function
import retrofit2.Call
import retrofit2.Response

object TotalOrderResultMapper: Function<Call<ShippingReportApi.QueryTotalOrderResponse>, Response<ShippingReportApi.QueryTotalOrderResponse>> {
    override fun apply(t: Call<ShippingReportApi.QueryTotalOrderResponse>): Response<ShippingReportApi.QueryTotalOrderResponse> = t.execute()
}
