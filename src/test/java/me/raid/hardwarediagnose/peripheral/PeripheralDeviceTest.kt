/*
 * Tests the peripheral checks of PeripheralTestActivity against fake hardware. Serial ports are
 * plain files under a temporary root, which the app finds through the serialport.root system
 * property and a tty drivers table written for it. USB-serial bridges are UsbDevice objects added
 * to the shadow UsbManager. RecordingUsbManager puts every connection the app opens into the
 * shared opened list, so a test can read what the app sent and play the device's answers. Each
 * test taps a tile, confirms the before-test dialog and then works inside the named dialog
 * fragment. Rx io work runs on the calling thread, so a read finishes before the click returns.
 * The system property, RxJavaPlugins, opened and the customer display config are reset around each
 * test.
 */
package me.raid.hardwarediagnose.peripheral

import android.app.AlertDialog
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.TextView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.CustomerDisplayManager
import me.raid.hardwarediagnose.util.lines.openFiles
import me.raid.hardwarediagnose.widget.LayoutLeftTextCenterEditRightButton
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The tests of the devices on serial ports (files the test makes) and USB (devices of the shadow UsbManager). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeripheralDeviceTest.RecordingUsbManager::class])
class PeripheralDeviceTest {
    /**
     * A new empty folder for each test, holding both the proc table and the dev files.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy, so the activity is only built on first use, after serialDevices has set the serial
     * root and cleared shared state.
     */
    private val activity by lazy { Robolectric.buildActivity(PeripheralTestActivity::class.java).setup().get() }
    private val usbManager get() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    /** Remembers the connections the app opens, so that the test plays the device's side of them; refuses as a device does without permission. */
    @Implements(UsbManager::class)
    class RecordingUsbManager : ShadowUsbManager() {
        /**
         * Throws without permission, as a real device refuses; otherwise records the connection,
         * but only after super has opened it.
         */
        @Implementation
        public override fun openDevice(device: UsbDevice): UsbDeviceConnection {
            if (!hasPermission(device)) throw SecurityException("no permission for ${device.deviceName}")
            return super.openDevice(device).also { opened.add(it) }
        }
    }

    /**
     * Read when the test instance is constructed, so reset can put back the value that was there
     * before the test.
     */
    private val serialRoot = System.getProperty("serialport.root")

    @Before
    fun serialDevices() {
        System.setProperty("serialport.root", folder.root.path)
        // The drivers table has a serial driver for the /dev/ttyS prefix, which is why the chooser
        // lists ttyS0 and ttyS1 but not tty0.
        File(folder.newFolder("proc", "tty"), "drivers").writeText(
            "/dev/tty             /dev/tty        5       0 system:/dev/tty\nserial               /dev/ttyS       4 64-111 serial\n")
        folder.newFolder("dev")
        // Trampoline runs io work at once on the caller, so results are ready when the click and
        // idle return.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // opened lives in the companion and outlives each test, so it is emptied here.
        opened.clear()
        // Cleared so a port chosen in an earlier test does not carry over; the empty-chooser test
        // expects it to stay null.
        CustomerDisplayManager.instance.config = null
    }

    @After
    fun reset() {
        System.setProperty("serialport.root", serialRoot)
        RxJavaPlugins.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Returns null when no fragment with that tag is shown.
     */
    private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun device(name: String) = File(folder.root, "dev/$name")

    /**
     * The !! calls fail the test if the before-test dialog or the tagged test dialog does not
     * appear.
     */
    private fun startTest(tile: Int, tag: String): View {
        activity.findViewById<View>(tile).performClick()
        idle()
        dialog("PeripheralBeforeTestFragment")!!.view!!.click(R.id.layout_two_confirm_button_positive)
        return dialog(tag)!!.view!!
    }

    /** Picks [path] in the serial-port chooser that [radio] opens; the paths it listed. */
    private fun choose(view: View, radio: Int, path: String): List<String> {
        view.click(radio)
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        val paths = (0 until chooser.listView.adapter.count).map { chooser.listView.adapter.getItem(it).toString() }
        shadowOf(chooser).clickOnItem(paths.indexOf(path))
        idle()
        return paths
    }

    /** A USB-serial bridge: a vendor-specific interface with a bulk IN endpoint of [packet] bytes and a bulk OUT one. */
    private fun usbBridge(vendorId: Int, productId: Int, packet: Int = 64): UsbDevice {
        // Endpoint address 0x81 has the IN direction bit set and uses packet as its size; 0x02 is
        // the OUT endpoint with a fixed 64-byte size.
        val usbInterface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
        usbInterface.setEndpoints(arrayOf<Parcelable>(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, packet, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, null, 0, 100)
        configuration.setInterfaces(arrayOf<Parcelable>(usbInterface))
        val device = UsbDevice.Builder("/dev/bus/usb/001/00$productId", vendorId, productId, 0, 0, 0, null, null, "1.0",
            arrayOf(configuration), null, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" })
        // The second argument grants the app permission to the device, so revocation has to be
        // done by the test.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        return device
    }

    /**
     * Reads everything written to the connection so far; the stream is consumed, so a later call
     * returns only newer bytes.
     */
    private fun sentTo(connection: UsbDeviceConnection): ByteArray =
        shadowOf(connection).outgoingDataStream.let { ByteArray(it.available()).also { bytes -> it.read(bytes) } }

    private fun display(vararg steps: Int) = steps.joinToString("") { "\u001bQA$it\r" }.toByteArray()

    @Test
    fun customerDisplayOnAChosenSerialPortShowsEachStep() {
        device("ttyS0").createNewFile()
        device("ttyS1").createNewFile()
        device("tty0").createNewFile()
        val view = startTest(R.id.layout_customer_display, "CustomerDisplayFragment")
        assertEquals(listOf("/dev/ttyS0", "/dev/ttyS1"), choose(view, R.id.custom_display_setting_serial, "/dev/ttyS1"))
        view.click(R.id.layout_three_confirm_button_right)
        view.click(R.id.layout_three_confirm_button_center)
        assertArrayEquals(byteArrayOf(0x1b, '@'.toByte()) + display(1, 2, 3), device("ttyS1").readBytes())
        assertEquals(0L, device("ttyS0").length())
    }

    @Test
    fun serialChooserWithoutDevicesSaysSoAndChangesNothing() {
        val view = startTest(R.id.layout_customer_display, "CustomerDisplayFragment")
        view.click(R.id.custom_display_setting_serial)
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        assertNull(chooser.listView)
        assertEquals("找不到串口设备", chooser.findViewById<TextView>(android.R.id.message).text.toString())
        chooser.cancel()
        idle()
        assertNull(CustomerDisplayManager.instance.config)
    }

    @Test
    fun scaleDisplayOverUsbShowsEachStepAndLetsTheDeviceGoWhenDone() {
        usbBridge(0x1a86, 0x7523)
        val view = startTest(R.id.layout_scale_display, "ScaleDisplayFragment")
        view.click(R.id.custom_display_setting_usb)
        view.click(R.id.layout_three_confirm_button_right)
        assertArrayEquals(byteArrayOf(0x1b, '@'.toByte()) + display(1, 2), sentTo(opened.single()))
        view.click(R.id.layout_three_confirm_button_left)
        dialog("PeripheralAfterTestFragment")!!.view!!.click(R.id.layout_two_confirm_button_positive)
        assertEquals(108, org.json.JSONObject(activity.getSharedPreferences("PERIPHERAL_TEST", Context.MODE_PRIVATE).getString("ScaleDisplayFragment", "")).getInt("test_project_code"))

        // A second run opens a new connection, opened[1], which receives only the prefix and step
        // 1, so the step count starts over on a fresh connection.
        startTest(R.id.layout_scale_display, "ScaleDisplayFragment")
        assertArrayEquals(byteArrayOf(0x1b, '@'.toByte()) + display(1), sentTo(opened[1]))
    }

    @Test
    fun scaleReadsTheWeightOverTheSerialPort() {
        // The device file already holds a weight line; the row shows it as "1.25" without the unit
        // and without the trailing zero.
        device("ttyS0").writeText("ST,GS,+  1.250kg\r\n")
        val view = startTest(R.id.layout_scale, "ScaleDiagnoseFragment")
        choose(view, R.id.scale_serial, "/dev/ttyS0")
        val row = view.findViewById<LayoutLeftTextCenterEditRightButton>(R.id.fragment_scale_result)
        row.click(R.id.layout_left_text_center_edit_right_button_tv_read)
        assertEquals("1.25", row.centerContentView.text.toString())
        // The last two bytes in the file are 0x55 0xAA, and openFiles has to report 0 for the
        // device after the read.
        assertArrayEquals(byteArrayOf(0x55, 0xAA.toByte()), device("ttyS0").readBytes().takeLast(2).toByteArray())
        assertEquals(0, openFiles(device("ttyS0")))
    }

    @Test
    fun scaleThatNeverAnswersIsToldAndItsPortClosed() {
        device("ttyS0").createNewFile()
        val view = startTest(R.id.layout_scale, "ScaleDiagnoseFragment")
        choose(view, R.id.scale_serial, "/dev/ttyS0")
        view.findViewById<View>(R.id.fragment_scale_result).click(R.id.layout_left_text_center_edit_right_button_tv_read)
        assertEquals("read failed after 5 tries", ShadowToast.getTextOfLatestToast())
        assertEquals(0, openFiles(device("ttyS0")))
    }

    @Test
    fun usbScaleWithoutPermissionIsNotOpened() {
        val device = usbBridge(0x067b, 0x2303)
        // With permission revoked, RecordingUsbManager throws on open, so no connection is ever
        // recorded.
        shadowOf(usbManager).revokePermission(device, activity.packageName)
        val view = startTest(R.id.layout_scale, "ScaleDiagnoseFragment")
        view.click(R.id.scale_usb_serial)
        view.findViewById<View>(R.id.fragment_scale_result).click(R.id.layout_left_text_center_edit_right_button_tv_read)
        assertTrue(opened.isEmpty())
    }

    @Test
    fun scaleReadsTheWeightOverUsb() {
        val answer = "ST,GS,-  0.040kg\r\n".toByteArray()
        // The IN endpoint's packet size equals the answer's length, so the whole answer fits in
        // one packet.
        usbBridge(0x067b, 0x2303, packet = answer.size)
        val view = startTest(R.id.layout_scale, "ScaleDiagnoseFragment")
        view.click(R.id.scale_usb_serial)
        // the scale answers once the app listens on the bridge's IN endpoint
        thread(isDaemon = true) {
            while (opened.isEmpty()) Thread.sleep(5)
            while (runCatching { shadowOf(opened[0]).writeIncomingData(answer) }.isFailure) Thread.sleep(5)
        }
        val row = view.findViewById<LayoutLeftTextCenterEditRightButton>(R.id.fragment_scale_result)
        row.click(R.id.layout_left_text_center_edit_right_button_tv_read)
        // "-  0.040kg" is shown as "-0.04", keeping the sign and dropping the padding and the
        // unit.
        assertEquals("-0.04", row.centerContentView.text.toString())
        assertArrayEquals(byteArrayOf(0x55, 0xAA.toByte()), sentTo(opened[0]))
    }

    companion object {
        /**
         * Kept in the companion because the shadow instance cannot reach the test instance.
         * CopyOnWriteArrayList because the answering thread reads the list while the main thread
         * adds to it.
         */
        val opened = CopyOnWriteArrayList<UsbDeviceConnection>()
    }
}
