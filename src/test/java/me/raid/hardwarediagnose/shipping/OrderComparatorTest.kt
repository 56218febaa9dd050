/*
 * Checks that OrderComparator sorts orders by status 0 first, then 2, then 1.
 */
package me.raid.hardwarediagnose.shipping

import org.junit.Assert.assertEquals
import org.junit.Test

class OrderComparatorTest {
    /**
     * Only the SN and the status vary; every other field is fixed.
     */
    private fun order(sn: String, status: Int) =
        ShippingReportApi.QueryOrderListResponse.Order("M", sn, "T$sn", "apk", null, status)

    @Test
    fun unscannedFirstThenRejectedThenPassed() {
        val orders = listOf(order("a", 1), order("b", 2), order("c", 0), order("d", 1), order("e", 0), order("f", 2))
        assertEquals(listOf(0, 0, 2, 2, 1, 1), orders.sortedWith(OrderComparator).map { it.status })
        // the sort is stable: equal statuses keep the server's order
        assertEquals(listOf("c", "e", "b", "f", "a", "d"), orders.sortedWith(OrderComparator).map { it.sabaoSn })
    }
}
