/*
 * onCreate finds the candidate volumes and makes one radio button per path. Picking one enables
 * the create button, whose click passes that path to createFolders. createFolders makes each path
 * from folders() under the volume on the io thread and reports the count on the main thread.
 * folders() reads no state: it enumerates brand, source and industry choices and asks
 * InstallApkActivity for each choice's paths.
 */
package me.raid.hardwarediagnose.toolbox.usb

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.RadioButton
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_usb_disk_prepare.*
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.install.ApkBrand
import me.raid.hardwarediagnose.install.BusinessType
import me.raid.hardwarediagnose.install.InstallApkActivity
import me.raid.hardwarediagnose.install.StorageVolumeLister
import me.raid.hardwarediagnose.install.VendorType
import me.raid.hardwarediagnose.util.showToast
import java.io.File

/**
 * U盘准备: lists the mounted removable volumes and, on the chosen one, creates every folder that
 * InstallApkActivity can look for, then says how many it made.
 */
class UsbDiskPrepareActivity : AppCompatActivity() {

    /**
     * Only removable volumes in the mounted state, kept as paths; the radio button with id i + 1
     * stands for volumes[i].
     */
    lateinit var volumes: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usb_disk_prepare)
        setSupportActionBar(tool_bar)
        supportActionBar?.title = "U盘准备"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        volumes = StorageVolumeLister(getSystemService(Context.STORAGE_SERVICE) as StorageManager).listVolumes()
            .filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
            .map { it.path }
        volumes.forEachIndexed { i, path -> rg_volume.addView(RadioButton(this).apply { id = i + 1; text = path }) }
        // With no volume nothing can be picked, so the create button never becomes enabled.
        if (volumes.isEmpty()) showToast("没有找到U盘")
        // Stays off until a volume is picked, which keeps checkedRadioButtonId - 1 a valid index
        // in the click handler.
        btn_create.isEnabled = false
        rg_volume.setOnCheckedChangeListener { _, _ -> btn_create.isEnabled = true }
        btn_create.setOnClickListener { createFolders(volumes[rg_volume.checkedRadioButtonId - 1]) }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    @SuppressLint("CheckResult")
    private fun createFolders(volume: String) {
        btn_create.isEnabled = false
        // mkdirs returns false for a folder that already exists, so only newly made folders are
        // counted; a second run on a prepared disk reports 0.
        Single.fromCallable { folders().count { File(volume, it).mkdirs() } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { btn_create.isEnabled = true }
            .subscribe({ showToast("已创建${it}个文件夹") }, { showToast("创建失败: $it") })
    }

    companion object {
        /**
         * The folders of every choice InstallApkActivity lets the user make (each brand, source and industry,
         * less the pairs its conflict rules lock: CashCow or clothing with MT), by its own path functions.
         */
        fun folders(): List<String> {
            // The NONE entry of each enum is left out, and every remaining brand, source and
            // industry triple becomes a combination before the filter below.
            val configs = ApkBrand.values().filter { it != ApkBrand.NONE }.flatMap { brand ->
                VendorType.values().filter { it != VendorType.NONE }.flatMap { source ->
                    BusinessType.values().filter { it != BusinessType.NONE }.map { industry ->
                        InstallApkActivity.ConfigCombination(brand, source, industry, false)
                    }
                }
            }.filterNot {
                it.apkSource == VendorType.MT && (it.apkBrand == ApkBrand.CASHCOW || it.apkIndustry == BusinessType.CLOTHING)
            }
            // Helper paths are added only for combinations that hasDualscreenHelper accepts;
            // distinct drops paths shared by several combinations, so each folder is attempted
            // once.
            return (configs.map { InstallApkActivity.buildApkPath(it) } +
                    configs.filter { InstallApkActivity.hasDualscreenHelper(it) }.map { InstallApkActivity.buildHelperPath(it) })
                .distinct()
        }
    }
}
