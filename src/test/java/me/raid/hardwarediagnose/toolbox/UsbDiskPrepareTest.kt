/*
 * Tests the path from the toolbox to the USB disk prepare screen. That screen offers only mounted
 * removable volumes, creates the folder tree on the chosen one and reports in a toast how many
 * folders it created. Each volume is a TemporaryFolder directory registered with the shadow
 * StorageManager. A second test checks the static folder list directly.
 */
package me.raid.hardwarediagnose.toolbox

import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.toolbox.usb.UsbDiskPrepareActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsbDiskPrepareTest {
    @get:Rule
    val disks = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication() as App

    @After
    fun reset() {
        RxJavaPlugins.reset()
    }

    /**
     * Creates a directory named id and registers it as a storage volume with the given removable
     * flag and mount state. It returns the directory so the test can inspect what was written.
     */
    private fun volume(id: String, removable: Boolean, state: String): File {
        val dir = disks.newFolder(id)
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder(id, dir, id, UserHandle.getUserHandleForUid(0), state).setIsRemovable(removable).build())
        return dir
    }

    @Test
    fun toolboxToUsbDiskPrepareMakesTheFoldersOnTheChosenDisk() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Of the three volumes, only this one is both removable and mounted. The next two each
        // fail one of those conditions, so the screen must list only this path.
        val usb = volume("usb", true, Environment.MEDIA_MOUNTED)
        volume("sd", true, Environment.MEDIA_UNMOUNTED)
        volume("internal", false, Environment.MEDIA_MOUNTED)

        val toolbox = Robolectric.setupActivity(ToolboxActivity::class.java)
        toolbox.findViewById<View>(R.id.usb_disk_prepare).performClick()
        // Builds the prepare screen from the intent the toolbox click actually started, which also
        // checks the toolbox wiring.
        val started = shadowOf(toolbox).nextStartedActivity
        val activity = Robolectric.buildActivity(UsbDiskPrepareActivity::class.java, started).setup().get()
        val choices = activity.findViewById<RadioGroup>(R.id.rg_volume)
        assertEquals(listOf(usb.path), (0 until choices.childCount).map { (choices.getChildAt(it) as RadioButton).text.toString() })

        (choices.getChildAt(0) as RadioButton).performClick()
        activity.findViewById<View>(R.id.btn_create).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first run creates every folder, 27, which matches folders().size.
        assertEquals("已创建27个文件夹", ShadowToast.getTextOfLatestToast())
        assertTrue(UsbDiskPrepareActivity.folders().all { File(usb, it).isDirectory })

        // Run again on the same disk, it reports 0, so the count includes only directories newly
        // made.
        activity.findViewById<View>(R.id.btn_create).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已创建0个文件夹", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun folderListHoldsWhatInstallApkCanLookFor() {
        val folders = UsbDiskPrepareActivity.folders()
        assertEquals(27, folders.size)
        // The list pairs some entries with some folders and leaves out the combinations checked
        // below.
        assertTrue(folders.containsAll(listOf("apk/端午节/餐饮/来钱快", "apk/萨宝/服装/CashCow", "helper/端午节/珍珠")))
        assertFalse(folders.any { it.contains("<请选择>") || it.startsWith("helper/萨宝") })
        assertFalse(folders.any { it.startsWith("apk/端午节/服装") || it.startsWith("apk/端午节") && it.endsWith("CashCow") })
        assertFalse(folders.contains("helper/端午节/CashCow"))
    }
}
