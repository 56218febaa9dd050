/*
 * Sorts orders by status: status 0 first, then 2, then 1. An unknown status on the first argument
 * throws.
 */
package me.raid.hardwarediagnose.shipping

object OrderComparator: Comparator<ShippingReportApi.QueryOrderListResponse.Order> by Comparator<ShippingReportApi.QueryOrderListResponse.Order>({ first, second ->
        // 排序规则: 未扫码 > 打回 > 通过
        when (first.status) {
            0 -> if (second.status == 0) 0 else -1
            1 -> if (second.status == 1) 0 else 1
            2 -> if (second.status == 2) 0 else if (second.status == 0) 1 else -1
            else -> throw IllegalArgumentException("wtf ${first.status}")
        }
    })
