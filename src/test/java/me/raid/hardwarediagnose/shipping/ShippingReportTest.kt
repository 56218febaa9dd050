package me.raid.hardwarediagnose.shipping

import android.content.Context
import android.os.Looper
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.api.ApiEnvironment
import me.raid.hardwarediagnose.widget.LabelAndContentView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.squareup.moshi.Types
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ShippingReportTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        ApiEnvironment.current = ApiEnvironment.Server("http://127.0.0.1:1/")
        app.loginManager.signIn("T001")
    }

    @After
    fun tearDown() {
        RxJavaPlugins.setIoSchedulerHandler(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun ShippingReportActivity.text(id: Int) = findViewById<LabelAndContentView>(id).content.toString()

    @Test
    fun onDeviceCountsAreTodaysOrdersWithAnyPassedDevice() {
        val controller = Robolectric.buildActivity(ShippingReportActivity::class.java).create()
        val activity = controller.get()
        fun day(date: Date) = "on_device_order_info_list_" + SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(date)
        val type = Types.newParameterizedType(Map::class.java, String::class.java, ShippingReportActivity.OrderRecord::class.java)
        val adapter = app.moshi.adapter<Map<String, ShippingReportActivity.OrderRecord>>(type)
        fun records(vararg r: Pair<String, Map<String, Int>>) = adapter.toJson(r.associate { it.first to ShippingReportActivity.OrderRecord(it.first, it.second) })
        activity.getPreferences(Context.MODE_PRIVATE).edit()
            .putString(day(Date()), records("A" to mapOf("s1" to 1), "B" to mapOf("s2" to 2), "C" to mapOf("s3" to 2, "s4" to 1), "D" to mapOf("s5" to 2)))
            .putString(day(Date(System.currentTimeMillis() - 86_400_000)), records("Y" to mapOf("s9" to 1)))
            .commit()
        controller.start()
        idle()
        assertEquals("2", activity.text(R.id.layout_passed_number_on_device))
        assertEquals("2", activity.text(R.id.layout_failed_number_on_device))
    }
}
