/*
 * Tests InstallApkActivity under Robolectric, with a temporary folder mounted as a removable USB
 * volume and a QaServer rule as the upload target. The tests check how the chosen source, business
 * type and brand become folder paths on that disk, which choices lock each other, and what install
 * and send do. Every helper that starts the activity or clicks a view then drains the main looper,
 * so each assertion sees the UI after all posted work has run. Started activities are read one by
 * one from the shadow's queue, so each test consumes them in the order the activity starts them.
 */
package me.raid.hardwarediagnose.install

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.install.InstallApkActivity.Companion.buildApkPath
import me.raid.hardwarediagnose.install.InstallApkActivity.Companion.buildHelperPath
import me.raid.hardwarediagnose.install.InstallApkActivity.ConfigCombination
import me.raid.hardwarediagnose.production.ProductQaActivity
import me.raid.hardwarediagnose.production.QaServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallApkActivityTest {
    /**
     * Root of the mounted removable volume, empty at the start of each test, so a folder exists
     * only where a test creates it.
     */
    @get:Rule
    val usb = TemporaryFolder()

    /**
     * Receives the uploads; the send test reads the stored order back through orderDetail.
     */
    @get:Rule
    val qa = QaServer()

    /**
     * A getter, so every use fetches the current application instead of keeping one from
     * construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test and before any activity is built, so the activity finds a readable,
     * mounted, removable volume whenever it looks for the disk.
     */
    @Before
    fun plugUsbDisk() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val volume = StorageVolumeBuilder("usb", usb.root, "USB", UserHandle.getUserHandleForUid(0), "mounted")
            .setIsRemovable(true).build()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
    }

    /**
     * Creates the folder with its parents under the USB root and writes each named file with
     * placeholder content; with no names it only creates the folder, which is how the empty-folder
     * case is reached.
     */
    private fun apks(folder: String, vararg names: String) =
        File(usb.root, folder).apply { mkdirs() }.let { dir -> names.map { File(dir, it).apply { writeText("apk") } } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() drives the activity through create, start and resume; the idle afterwards runs the
     * work posted during those steps before any assertion.
     */
    private fun start() = Robolectric.buildActivity(InstallApkActivity::class.java).setup().get().also { idle() }

    private fun InstallApkActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun InstallApkActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Casts to the support AlertDialog, so it only works when the newest dialog is of that type.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Takes the next started intent and checks that it asks to install a content URI of the app's
     * provider with read permission granted; returns the URI's last segment, which is the file
     * name. Each call consumes one started intent.
     */
    private fun InstallApkActivity.installedFile(): String {
        val intent = shadowOf(this).nextStartedActivity
        assertEquals("android.intent.action.INSTALL_PACKAGE", intent.action)
        assertEquals("me.raid.hardwarediagnose.provider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return intent.data!!.lastPathSegment!!
    }

    /**
     * With the folder present, the path line lists its apks with ":null" appended, and readme.txt
     * does not appear; with no folder it shows the relative path; when the path is a file it shows
     * nothing.
     */
    @Test
    fun pathLineListsTheApksOfTheChosenFolderOrShowsThePath() {
        apks("apk/端午节/餐饮/来钱快", "lqk.apk", "readme.txt")
        val activity = start()
        assertEquals("lqk.apk:null", activity.text(R.id.tv_path))
        activity.click(R.id.rb_sabao)
        assertEquals("apk/萨宝/餐饮/来钱快", activity.text(R.id.tv_path))
        // The business folder exists but the brand's name under it is a plain file, so the chosen
        // path exists without being a directory.
        File(usb.root, "apk/萨宝/商超").mkdirs()
        File(usb.root, "apk/萨宝/商超/来钱快").writeText("not a folder")
        activity.click(R.id.rb_retail)
        assertEquals("", activity.text(R.id.tv_path))
    }

    @Test
    fun conflictingChoicesDisableEachOther() {
        val activity = start()
        fun enabled(id: Int) = activity.findViewById<RadioButton>(id).isEnabled
        // default source 端午节 (MT): CashCow and 服装 are locked
        assertFalse(enabled(R.id.rb_cashcow))
        assertFalse(enabled(R.id.rb_clothing))
        activity.click(R.id.rb_sabao)
        assertTrue(enabled(R.id.rb_cashcow) && enabled(R.id.rb_clothing) && enabled(R.id.rb_mt))
        // Picking CashCow locks the MT source.
        activity.click(R.id.rb_cashcow)
        assertFalse(enabled(R.id.rb_mt))
        // Going back to the default brand while the clothing type is picked still keeps MT locked,
        // so the clothing type locks MT on its own; picking retail frees it again.
        activity.click(R.id.rb_lqk)
        activity.click(R.id.rb_clothing)
        assertFalse(enabled(R.id.rb_mt))
        activity.click(R.id.rb_retail)
        assertTrue(enabled(R.id.rb_mt))
    }

    /**
     * Two failure dialogs are checked: with no folder, the negative button opens a content picker
     * filtered to the apk MIME type; with an empty folder, the positive button tries again.
     */
    @Test
    fun installWithoutApkOffersRetryAndManualPick() {
        val activity = start()
        activity.click(R.id.btn_install)
        var dialog = latestDialog()
        assertEquals("找不到文件夹\n请确认文件夹是否被正确创建", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("application/vnd.android.package-archive", pick.type)

        apks("apk/端午节/餐饮/来钱快")
        activity.click(R.id.btn_install)
        dialog = latestDialog()
        assertEquals("没有找到安装包", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The apk is written while the dialog is still open, so the install that follows shows
        // that the retry reads the folder again rather than reusing the earlier empty result.
        apks("apk/端午节/餐饮/来钱快", "lqk.apk")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("lqk.apk", activity.installedFile())
    }

    @Test
    fun installWithSeveralApksAsksWhichOne() {
        apks("apk/端午节/餐饮/来钱快", "a.apk", "b.apk")
        val activity = start()
        activity.click(R.id.btn_install)
        val list = latestDialog().listView
        // Item order in the chooser is not assumed; the index is looked up by name.
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
        list.performItemClick(null, names.indexOf("b.apk"), 0)
        idle()
        assertEquals("b.apk", activity.installedFile())
    }

    @Test
    fun dualScreenHelperInstallsFromTheHelperFolderOfMtOnly() {
        apks("helper/端午节/来钱快", "helper.apk")
        val activity = start()
        val helper = activity.findViewById<View>(R.id.layout_dualscreen_helper_install)
        assertEquals(View.VISIBLE, helper.visibility)
        assertEquals("helper.apk:null", activity.text(R.id.tv_dualscreen_helper_path))
        activity.click(R.id.btn_dualscreen_helper_install)
        assertEquals("helper.apk", activity.installedFile())
        activity.click(R.id.rb_sabao)
        assertEquals(View.INVISIBLE, helper.visibility)
    }

    @Test
    fun noInstallClearsAndLocksTheChoicesAndSendsTheEmptyRecord() {
        val activity = start()
        activity.click(R.id.cb_no_install)
        for (id in listOf(R.id.rb_lqk, R.id.rb_mt, R.id.rb_fastfood, R.id.rb_sabao)) {
            val button = activity.findViewById<RadioButton>(id)
            // Each choice has to be both unchecked and disabled.
            assertFalse(button.isChecked || button.isEnabled)
        }
        assertFalse(activity.findViewById<Button>(R.id.btn_install).isEnabled)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.layout_dualscreen_helper_install).visibility)
        assertTrue(activity.findViewById<Button>(R.id.btn_send).isEnabled)
        // No QA record exists in this test, so the send ends with the no-record toast.
        activity.click(R.id.btn_send)
        assertEquals("没有有效质检记录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pathsAreBuiltFromTheLabels() {
        val choice = ConfigCombination(ApkBrand.LIGHTSBLUE, VendorType.MT, BusinessType.RETAIL, false)
        assertEquals("apk/端午节/商超/科闪", buildApkPath(choice))
        assertEquals("helper/端午节/科闪", buildHelperPath(choice))
        assertEquals("apk/<请选择>/<请选择>/CashCow",
            buildApkPath(ConfigCombination(ApkBrand.CASHCOW, VendorType.NONE, BusinessType.NONE, false)))
        val noHelper = listOf(choice.copy(apkSource = VendorType.SABAO), choice.copy(noInstall = true))
        noHelper.forEach { assertTrue(runCatching { buildHelperPath(it) }.isFailure) }
    }

    @Test
    fun sendStoresTheInstallRecordThenAsksToUninstall() {
        Robolectric.buildActivity(ProductQaActivity::class.java).setup().get().run {
            findViewById<View>(R.id.rb_pass).performClick()
            findViewById<View>(R.id.btn_send).performClick()
        }
        idle()
        val activity = start()
        // The source is switched first because CashCow and the clothing type are locked under the
        // default MT source.
        activity.click(R.id.rb_sabao)
        activity.click(R.id.rb_clothing)
        activity.click(R.id.rb_cashcow)
        activity.click(R.id.btn_send)
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast())
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:me.raid.hardwarediagnose", uninstall.dataString)
        // The record stored on the server has to carry the chosen brand, business type and source.
        assertTrue(qa.orderDetail("P1A0001").contains("brand:cashcow industry:3 isMT:0"))
    }

    @Test
    fun sendErrorsShowTheirMessages() {
        val activity = start()
        activity.click(R.id.btn_send)
        assertEquals("没有有效质检记录", ShadowToast.getTextOfLatestToast())
        // Both serial number sources are blanked so the upload has no serial, which produces the
        // upload-failure toast.
        ShadowSystemProperties.override("persist.sys.sn", "")
        val serial = Build.SERIAL
        // Build.SERIAL is restored in finally so later tests in the same JVM see the original
        // value even if the click throws.
        ReflectionHelpers.setStaticField(Build::class.java, "SERIAL", "")
        try {
            activity.click(R.id.btn_send)
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "SERIAL", serial)
        }
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast())
    }
}
