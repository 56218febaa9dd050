/*
 * Drives MainActivity through its two logins, which BuildConfig.BUILD_TYPE picks. The internal
 * build lists company codes and logs in from a grid of user ids. The user build takes a phone
 * number or skips anonymously. After login, the home screen shows tiles: the tests check which
 * tiles are visible and that each one opens its screen.
 */
package me.raid.hardwarediagnose

import android.Manifest
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import channelserver.ChannelServer
import me.raid.hardwarediagnose.api.ApiEnvironment
import me.raid.hardwarediagnose.api.ServerEndpoint
import me.raid.hardwarediagnose.hardware.HardwareDiagnoseActivity
import me.raid.hardwarediagnose.install.InstallApkActivity
import me.raid.hardwarediagnose.peripheral.PeripheralTestActivity
import me.raid.hardwarediagnose.production.ProductQaActivity
import me.raid.hardwarediagnose.shipping.ShippingReportActivity
import me.raid.hardwarediagnose.stress.HardwareStressTestActivity
import me.raid.hardwarediagnose.support.HardwareSupportActivity
import me.raid.hardwarediagnose.toolbox.ToolboxActivity
import me.raid.hardwarediagnose.widget.LabelAndEditableView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The order must match the screen list in eachHomeTileOpensItsScreen, because zip pairs them
     * by position.
     */
    private val tiles = listOf(R.id.tv_product_qa, R.id.tv_install_apk, R.id.tv_shipping, R.id.tv_device_test,
            R.id.tv_peripheral_test, R.id.tv_stress_test, R.id.tv_toolbox, R.id.tv_support)

    @After
    fun restoreBuildType() {
        // BUILD_TYPE is a mutable static, so resetting it after every test keeps a switch to
        // "user" from leaking into the next test.
        BuildConfig.BUILD_TYPE = "internal"
    }

    /**
     * setup() drives create, start and resume, so BUILD_TYPE must be set before this call for the
     * login screen to follow it.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.title() = supportActionBar!!.title.toString()

    private fun MainActivity.visibleTiles() = tiles.filter { findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * A RecyclerView lays out no children until it is measured and laid out, and
     * findViewHolderForAdapterPosition returns null before that.
     */
    private fun MainActivity.userGrid(): RecyclerView = findViewById<RecyclerView>(R.id.rv_users).apply {
        measure(0, 0)
        layout(0, 0, 1000, 1000)
    }

    @Test
    fun startShowsTheLoginOfTheBuildTypeAndAsksForPhoneState() {
        val internal = launch()
        // The phone-state permission is requested as the activity starts.
        assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_STATE),
                shadowOf(internal).lastRequestedPermission.requestedPermissions)
        assertNotNull(internal.findViewById(R.id.rg_company))
        assertNull(internal.findViewById(R.id.et_user))

        BuildConfig.BUILD_TYPE = "user"
        val user = launch()
        assertNotNull(user.findViewById(R.id.et_user))
        assertNull(user.findViewById(R.id.rg_company))
    }

    @Test
    fun internalCodeLogsInToAllTilesAndBackLogsOutKeepingTheCompany() {
        val activity = launch()
        activity.findViewById<RadioButton>(R.id.rb_gm).performClick()
        val grid = activity.userGrid()
        // Choosing company GM fills the grid with the 20 ids GM-001 to GM-020, zero-padded to
        // three digits by %03d.
        assertEquals((1..20).map { "GM-%03d".format(it) }, (grid.adapter as MainActivity.UserAdapter).users)

        // Position 2 is the third id, GM-003, which becomes the action-bar title.
        grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals("GM-003", activity.title())
        assertEquals(tiles, activity.visibleTiles())

        activity.onBackPressed()
        // Back logs out. Idling lets the login screen come back before the test checks that GM is
        // still chosen and its list is shown again.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<RadioButton>(R.id.rb_gm).isChecked)
        assertEquals("GM-001", (activity.userGrid().adapter as MainActivity.UserAdapter).users[0])
    }

    @Test
    fun endUserLogsInWithPhoneToSupportOnlyOrSkipsAnonymously() {
        BuildConfig.BUILD_TYPE = "user"
        val activity = launch()
        // A number with no dash resolves to an end user, and an end user sees only the support
        // tile.
        activity.findViewById<LabelAndEditableView>(R.id.et_user).content = "13800138000"
        activity.findViewById<Button>(R.id.btn_confirm).performClick()
        assertEquals("13800138000", activity.title())
        assertEquals(listOf(R.id.tv_support), activity.visibleTiles())

        activity.onBackPressed()
        assertEquals("13800138000", activity.findViewById<LabelAndEditableView>(R.id.et_user).content.toString())
        activity.findViewById<Button>(R.id.btn_skip).performClick()
        // Skipping logs in anonymously under the title 匿名, again with only the support tile.
        assertEquals("匿名", activity.title())
        assertEquals(listOf(R.id.tv_support), activity.visibleTiles())
    }

    @Test
    fun eachHomeTileOpensItsScreen() {
        // A local ChannelServer on a free port (0) serves the API that the opened screens call.
        // The finally block puts the environment back, so later tests use the configured URL.
        val server = ChannelServer.start(0)
        ApiEnvironment.current = ApiEnvironment.Server(server.baseUrl())
        try {
            val activity = launch()
            activity.userGrid().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val screens = listOf(ProductQaActivity::class.java, InstallApkActivity::class.java,
                    ShippingReportActivity::class.java, HardwareDiagnoseActivity::class.java,
                    PeripheralTestActivity::class.java, HardwareStressTestActivity::class.java,
                    ToolboxActivity::class.java, HardwareSupportActivity::class.java)
            tiles.zip(screens).forEach { (tile, screen) ->
                activity.findViewById<View>(tile).performClick()
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(screen.name, intent.component!!.className)
                // Each started intent is launched for real; the screen must show content and must
                // not finish at once.
                val opened = Robolectric.buildActivity(screen, intent).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                assertTrue(opened.findViewById<android.view.ViewGroup>(android.R.id.content).childCount > 0)
                assertTrue(!opened.isFinishing)
            }
        } finally {
            server.stop()
            ApiEnvironment.current = ApiEnvironment.Server(System.getProperty("api.baseUrl") ?: ServerEndpoint.baseUrl)
        }
    }
}
