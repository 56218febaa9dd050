/*
 * Shows a form for choosing a brand, a source and an industry (or ticking "no install"), finds
 * matching APKs on removable storage, installs them, and uploads an install record to the server.
 * The three radio groups and the checkbox feed one BehaviorRelay of ConfigCombination. Every UI
 * rule subscribes to that relay: locking the groups, mutual-exclusion rules, button states and the
 * path texts. Install buttons build a folder path from the current combination, look for APKs
 * under each storage root, and hand the chosen file to the system installer. The path differs by
 * API level. After a successful upload, the send flow launches the system uninstall screen for
 * this app.
 */
package me.raid.hardwarediagnose.install

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.ViewFlipper
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.jakewharton.rxbinding2.widget.RxRadioGroup
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxrelay2.BehaviorRelay
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Function4
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.api.ServerApi
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfoProvider
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.Either
import me.raid.hardwarediagnose.util.loginManager
import me.raid.hardwarediagnose.util.makeToast
import me.raid.hardwarediagnose.util.moshi
import me.raid.hardwarediagnose.util.retrofit
import me.raid.hardwarediagnose.util.showToast
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.File
import java.io.FileFilter
import java.io.InputStream
import java.util.concurrent.Callable

/**
 * Suppresses lint warnings about the Disposable returned by subscribe calls; this class never
 * stores those Disposables.
 */
@SuppressLint("CheckResult")
class InstallApkActivity : AppCompatActivity() {

    /**
     * The brand, source and industry groups, in that order; used to clear and lock them together.
     */
    private lateinit var allRadioGroups: List<RadioGroup>

    /**
     * Every direct child of the three groups, cast to RadioButton, so they can all be enabled or
     * disabled in one pass.
     */
    private lateinit var allRadioButtons: List<RadioButton>

    /**
     * Used in reverse: a checked view id is matched against these buttons to find its ApkBrand. A
     * brand without an entry here can never be selected.
     */
    private lateinit var brandToRadioButton: Map<ApkBrand, RadioButton>

    /**
     * Reverse lookup from a checked id in rg_source to its VendorType.
     */
    private lateinit var sourceToRadioButton: Map<VendorType, RadioButton>

    /**
     * Reverse lookup from a checked id in rg_industry to its BusinessType.
     */
    private lateinit var industryToRadioButton: Map<BusinessType, RadioButton>

    /**
     * Tags the file-picker request from showRetryDialog so onActivityResult can tell its result
     * apart.
     */
    private val pickApkRequestCode = 1

    /**
     * Single source of truth for the form. The click handlers read its value with !!, which relies
     * on this default being present before any form emission.
     */
    private val subjectConfigCombination: BehaviorRelay<ConfigCombination> =
        BehaviorRelay.createDefault<ConfigCombination>(
            ConfigCombination(
                ApkBrand.NONE,
                VendorType.NONE,
                BusinessType.NONE,
                false
            )
        )

    /**
     * Which child of flipper_title is shown: 0 for the send button, 1 for the progress view.
     */
    enum class ViewState {
        PROGRESS,
        SEND_BUTTON
    }

    /**
     * Reasons findApkFiles gives no file list: no matching folder exists, or read permission was
     * denied.
     */
    enum class StorageError {
        NO_DIR,
        NO_PERMISSION
    }

    /**
     * The button maps must be filled before bindFormStreams runs, because the form streams emit
     * and look up those maps as soon as they are subscribed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install_apk)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle("装包")
        allRadioGroups = listOf<RadioGroup>(
            findViewById(R.id.rg_brand),
            findViewById(R.id.rg_source),
            findViewById(R.id.rg_industry)
        )
        // Collects direct children only, so it assumes every child of the three groups is a
        // RadioButton; any other view would fail the cast.
        allRadioButtons = allRadioGroups.flatMap(this::getChildViews).map { it as RadioButton }
        brandToRadioButton = mapOf(
            ApkBrand.LQK to findViewById<RadioButton>(R.id.rb_lqk),
            ApkBrand.LINNUO to findViewById<RadioButton>(R.id.rb_linnuo),
            ApkBrand.ZHENZHU to findViewById<RadioButton>(R.id.rb_zhenzhu),
            ApkBrand.LIGHTSBLUE to findViewById<RadioButton>(R.id.rb_lightsblue),
            ApkBrand.CASHCOW to findViewById<RadioButton>(R.id.rb_cashcow)
        )
        sourceToRadioButton = mapOf(
            VendorType.MT to findViewById<RadioButton>(R.id.rb_mt),
            VendorType.SABAO to findViewById<RadioButton>(R.id.rb_sabao)
        )
        industryToRadioButton = mapOf(
            BusinessType.RETAIL to findViewById<RadioButton>(R.id.rb_retail),
            BusinessType.FASTFOOD to findViewById<RadioButton>(R.id.rb_fastfood),
            BusinessType.CLOTHING to findViewById<RadioButton>(R.id.rb_clothing)
        )
        // Subscribes every stream and then sets the default choices, so the defaults pass through
        // all the rules.
        bindFormStreams()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun bindFormStreams() {
        val mapBrandToConfig = RxRadioGroup
            .checkedChanges(findViewById<RadioGroup>(R.id.rg_brand))
            .map { checkedId ->
                if (checkedId != View.NO_ID)
                    // Finds the map entry whose button has the checked id; View.NO_ID (after
                    // clearCheck) maps to NONE instead.
                    brandToRadioButton.entries.find { it.value.id == checkedId }?.key!!
                else
                    ApkBrand.NONE
            }
        val mapSourceToConfig = RxRadioGroup
            .checkedChanges(findViewById<RadioGroup>(R.id.rg_source))
            .map { checkedId ->
                if (checkedId != View.NO_ID)
                    sourceToRadioButton.entries.find { it.value.id == checkedId }?.key!!
                else
                    VendorType.NONE
            }
        val mapIndustryToConfig = RxRadioGroup
            .checkedChanges(findViewById<RadioGroup>(R.id.rg_industry))
            .map { checkedId ->
                if (checkedId != View.NO_ID)
                    industryToRadioButton.entries.find { it.value.id == checkedId }?.key!!
                else
                    BusinessType.NONE
            }
        // Emits the checkbox state, current value first, then every change.
        val mapNoInstallToConfig = RxCompoundButton
            .checkedChanges(findViewById<CheckBox>(R.id.cb_no_install))
        // combineLatest emits only after all four sources have emitted once. The RxBinding streams
        // emit their current state on subscribe, so a first combination reaches the relay at once.
        val mapConfig =
            Observable.combineLatest(
                mapBrandToConfig,
                mapSourceToConfig,
                mapIndustryToConfig,
                mapNoInstallToConfig,
                Function4 { brand: ApkBrand, source: VendorType, industry: BusinessType, noInstall: Boolean ->
                    ConfigCombination(brand, source, industry, noInstall)
                }
            )
        // Skips equal combinations (data class equality), so nested clearCheck calls that leave
        // the state unchanged don't rerun every rule.
        mapConfig.distinctUntilChanged().subscribe(subjectConfigCombination)

        // Group enabled
        val mapNoInstall = subjectConfigCombination
            .map(Function<ConfigCombination, Boolean> { it.noInstall })
            .map { !it }
        // While "no install" is ticked, all groups are cleared and locked, so the combination
        // falls back to NONE for brand, source and industry. It runs at once, before the conflict
        // rules below, so that re-enabling the buttons here does not undo their locks afterwards;
        // the rules leave the buttons locked while "no install" is ticked.
        mapNoInstall
            .subscribeBy(onNext = { enabled ->
                allRadioGroups.forEach { group ->
                    // If disabled, reset all selection
                    if (!enabled)
                        // clearCheck makes the group emit NO_ID, which maps back to NONE and
                        // pushes a new combination into the relay from inside this callback.
                        group.clearCheck()
                    group.isEnabled = enabled
                }
                allRadioButtons.forEach { it.isEnabled = enabled }
            })
        // Only the first matching branch runs. Example: with LQK, MT and FASTFOOD, the MT branch
        // clears and disables rb_cashcow and rb_clothing. Only when no conflict applies and "no
        // install" is off does the last branch re-enable every button.
        subjectConfigCombination.subscribe {
            when {
                it.apkBrand == ApkBrand.CASHCOW -> {
                    val mtButton = findViewById<RadioButton>(R.id.rb_mt)
                    if (mtButton.isChecked)
                        findViewById<RadioGroup>(R.id.rg_source).clearCheck()
                    findViewById<RadioButton>(R.id.rb_mt).isEnabled = false
                }
                it.apkSource == VendorType.MT -> {
                    val cashcowButton = findViewById<RadioButton>(R.id.rb_cashcow)
                    if (cashcowButton.isChecked)
                        findViewById<RadioGroup>(R.id.rg_brand).clearCheck()
                    findViewById<RadioButton>(R.id.rb_cashcow).isEnabled = false
                    val clothingButton = findViewById<RadioButton>(R.id.rb_clothing)
                    if (clothingButton.isChecked)
                        findViewById<RadioGroup>(R.id.rg_industry).clearCheck()
                    findViewById<RadioButton>(R.id.rb_clothing).isEnabled = false
                }
                it.apkIndustry == BusinessType.CLOTHING -> {
                    val mtButton = findViewById<RadioButton>(R.id.rb_mt)
                    if (mtButton.isChecked)
                        findViewById<RadioGroup>(R.id.rg_source).clearCheck()
                    findViewById<RadioButton>(R.id.rb_mt).isEnabled = false
                }
                // Reached only when none of CASHCOW, MT or CLOTHING is chosen, so locks set by an
                // earlier combination are lifted here.
                !it.noInstall -> {
                    listOf<RadioGroup>(
                        findViewById(R.id.rg_brand),
                        findViewById(R.id.rg_source),
                        findViewById(R.id.rg_industry)
                    ).flatMap(this::getChildViews).forEach { it.isEnabled = true }
                }
            }
        }

        // Send button enabled: with "no install" ticked it sends the all-NONE record, otherwise
        // uploadInstallRecord asks for the three choices.
        subjectConfigCombination
            .map { true }
            .subscribe {
                findViewById<Button>(R.id.btn_send).isEnabled = it
            }

        // Path text
        subjectConfigCombination
            .switchMap(Function<ConfigCombination, Observable<String>> { config ->
                val path = buildApkPath(config)
                // switchMap drops the lookup for an older combination, so the text always matches
                // the latest one. On any StorageError, the relative path is shown instead of file
                // names.
                findApkFiles(path).map { result ->
                    when (result) {
                        is Either.Right -> result.value.joinToString("\n") { describeApkFile(it) }
                        else -> path
                    }
                }
            })
            .subscribe(RxTextView.text(findViewById<TextView>(R.id.tv_path)))

        // Install button enabled
        val mapInstallButtonEnabled = subjectConfigCombination
            .map { isConfigComplete(it) }
        // Installing needs a complete choice; with "no install" ticked, this button stays
        // disabled.
        mapInstallButtonEnabled
            .subscribeBy(onNext = {
                findViewById<Button>(R.id.btn_install).isEnabled = it
            })

        // Dualscreen helper
        subjectConfigCombination
            .map { hasDualscreenHelper(it) }
            .subscribe {
                // The helper install button works only for combinations that have a helper folder;
                // see hasDualscreenHelper.
                findViewById<Button>(R.id.btn_dualscreen_helper_install).isEnabled = it
            }
        // INVISIBLE rather than GONE keeps the layout's space when no helper applies.
        subjectConfigCombination
            .map { hasDualscreenHelper(it) }
            .subscribe(RxView.visibility(findViewById<LinearLayout>(R.id.layout_dualscreen_helper_install), View.INVISIBLE))
        // Dualscreen helper path text
        subjectConfigCombination
            .switchMap(Function<ConfigCombination, Observable<String>> { config ->
                if (!hasDualscreenHelper(config)) {
                    // Returns early because buildHelperPath throws for combinations without a
                    // helper.
                    Observable.just("")
                } else {
                    val path = buildHelperPath(config)
                    findApkFiles(path).map { result ->
                        when (result) {
                            is Either.Right -> result.value.joinToString("\n") { describeApkFile(it) }
                            else -> path
                        }
                    }
                }
            })
            .subscribe(RxTextView.text(findViewById<TextView>(R.id.tv_dualscreen_helper_path)))

        // Button clicked
        findViewById<Button>(R.id.btn_install).setOnClickListener {
            // buildApkPath accepts NONE values, but the button is enabled only for complete
            // combinations.
            installFromUsb(buildApkPath(subjectConfigCombination.value!!))
        }
        findViewById<Button>(R.id.btn_dualscreen_helper_install).setOnClickListener {
            // Safe from the throw in buildHelperPath only because this button is disabled whenever
            // hasDualscreenHelper is false.
            installFromUsb(buildHelperPath(subjectConfigCombination.value!!))
        }
        findViewById<Button>(R.id.btn_send).setOnClickListener {
            // Validation happens inside uploadInstallRecord, since the send button is always
            // enabled.
            uploadInstallRecord(subjectConfigCombination.value!!)
        }

        // Set default selections
        findViewById<RadioButton>(R.id.rb_lqk).isChecked = true
        // Selecting MT here also triggers the MT rule, so rb_cashcow and rb_clothing start
        // disabled.
        findViewById<RadioButton>(R.id.rb_mt).isChecked = true
        findViewById<RadioButton>(R.id.rb_fastfood).isChecked = true
    }

    /**
     * Builds candidate folders (storage root plus target), asks for read permission, then lists
     * .apk files across every existing candidate.
     */
    private fun findApkFiles(target: String): Observable<Either<StorageError, List<File>>> {
        val possibleFileList = mutableListOf<File>()
        try {
            val sm = getSystemService(Context.STORAGE_SERVICE) as StorageManager
            // Removable volumes are read through StorageVolumeLister; any failure there falls back to
            // a fixed list of common USB mount points, so the path text still has somewhere to
            // look.
            val volumePaths = StorageVolumeLister(sm).listVolumes().filter { it.isRemovable }.map { it.path }
            volumePaths.forEach { possibleFileList.add(File(it, target)) }
        } catch (e: Exception) {
            e.printStackTrace()
            possibleFileList.addAll(
                listOf(
                    File("/storage/usbdisk", target),
                    File("/storage/usbhost0", target),
                    File("/storage/usbhost1", target),
                    File("/mnt/usbhost0", target),
                    File("/mnt/usbhost1", target)
                )
            )
        }
        // Asks for the permission on every call, which the path-text streams make once per
        // combination.
        val permissionGrant = RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE)
        return permissionGrant.map<Either<StorageError, List<File>>> { granted ->
            if (!granted) {
                Either.Left(StorageError.NO_PERMISSION)
            } else {
                // Only existing folders count; if none exist the result is NO_DIR, and the caller
                // then shows the relative path instead of file names. A path that can't be listed
                // (not a folder, or unreadable) adds no files.
                val folders = possibleFileList.filter { it.exists() }
                if (folders.isEmpty())
                    Either.Left(StorageError.NO_DIR)
                else
                    Either.Right(folders.flatMap { folder ->
                        folder.listFiles(FileFilter { it.name.endsWith(".apk", ignoreCase = true) })?.toList().orEmpty()
                    })
            }
        }
    }

    /**
     * The label is file name and version name. When getPackageArchiveInfo can't parse the file,
     * the template prints "null" as the version.
     */
    private fun describeApkFile(file: File): String {
        val info = this.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        val versionName = info?.versionName
        return "${file.name}:$versionName"
    }

    /**
     * Sends the chosen combination with device details to the server. The network call runs off
     * the main thread while the header shows progress.
     */
    private fun uploadInstallRecord(config: ConfigCombination) {
        if (
            !config.noInstall &&
            (config.apkBrand == ApkBrand.NONE ||
                config.apkSource == VendorType.NONE ||
                config.apkIndustry == BusinessType.NONE)
        ) {
            // Unless "no install" is ticked, all three choices must be made before anything is
            // sent.
            makeToast(this, "请选择").show()
            return
        }
        val uploadInstallApkRecordCall =
            Single.fromCallable(Callable {
                val deviceInfo = DeviceInfoProvider.getDeviceInfo(this)
                val retrofit = retrofit(this)
                val api = retrofit.newBuilder()
                    .addConverterFactory(MoshiConverterFactory.create(moshi()))
                    .build()
                    .create(ServerApi::class.java)
                // The model falls back to an empty string. The serial falls back to the build
                // serial when the reported one is null, blank or "unknown".
                val deviceModel = deviceInfo.sabaoModel ?: ""
                val serialNumber = deviceInfo.sabaoSerial
                val buildSerial = deviceInfo.serial
                val acceptableSerialNumber =
                    if (serialNumber.isNullOrBlank() || serialNumber == "unknown")
                        buildSerial
                    else
                        serialNumber
                // Runs inside the callable, so an exception here (including a missing user id)
                // reaches onError instead of crashing the click.
                val userId = loginManager(this).userId!!
                api.uploadInstallApkRecord(
                    ServerApi.UploadInstallApkRecordRequest(
                        userId,
                        null,
                        deviceModel,
                        acceptableSerialNumber,
                        if (config.apkBrand == ApkBrand.NONE) null else config.apkBrand.code,
                        when (config.apkIndustry) {
                            // The server gets numeric codes for industry: RETAIL 1, FASTFOOD 2,
                            // CLOTHING 3. NONE (only possible with "no install") is sent as null.
                            BusinessType.RETAIL -> 1
                            BusinessType.FASTFOOD -> 2
                            BusinessType.CLOTHING -> 3
                            BusinessType.NONE -> null
                        },
                        when (config.apkSource) {
                            // Source codes: MT 1, SABAO 0, NONE null.
                            VendorType.MT -> 1
                            VendorType.SABAO -> 0
                            VendorType.NONE -> null
                        },
                    )
                ).execute()
            })
        // execute() blocks, so the callable is subscribed on the io scheduler, and the results are
        // handled on the main thread for toasts.
        uploadInstallApkRecordCall.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Runs when the click subscribes, swapping the send button for the progress view
                // so it can't be pressed twice.
                showViewState(ViewState.PROGRESS)
            }
            .doFinally(Action {
                // doFinally restores the send button after either success or error.
                showViewState(ViewState.SEND_BUTTON)
            })
            .subscribeBy(onError = { err ->
                err.printStackTrace()
                err.message?.let { makeToast(this, it).show() }
            }, onSuccess = {
                if (it.isSuccessful) {
                    // A successful HTTP response with an empty body shows nothing.
                    it.body()?.let { response ->
                        if (response.result) {
                            makeToast(this, "发送成功").show()
                            // Opens the system uninstall screen for this app after a confirmed
                            // upload.
                            uninstallSelf()
                        } else {
                            // Two server codes get fixed messages. Any other failure shows the
                            // server's info text, if present.
                            when (response.code) {
                                10010501 -> makeToast(this, "没有有效质检记录").show()
                                10010502 -> makeToast(this, "上传失败").show()
                                else -> response.info?.let { info ->
                                    makeToast(this, info).show()
                                }
                            }
                        }
                    }
                } else {
                    // HTTP errors show the Response's toString, which includes status and message.
                    makeToast(this, it.toString()).show()
                }
            })
    }

    /**
     * Builds a package: URI for this app's own name and starts ACTION_DELETE, leaving the user to
     * confirm.
     */
    private fun uninstallSelf() {
        val uri = Uri.fromParts("package", packageName, null)
        val intent = Intent(Intent.ACTION_DELETE).apply {
            data = uri
        }
        startActivity(intent)
    }

    /**
     * Finds APKs under target on every candidate root. None found leads to a retry dialog, one
     * file is installed at once, and several are offered in a chooser.
     */
    private fun installFromUsb(target: String) {
        val possibleFileList = arrayListOf(
            File("/storage/usbdisk", target),
            File("/storage/usbhost0", target),
            File("/storage/usbhost1", target),
            File("/mnt/usbhost0", target),
            File("/mnt/usbhost1", target)
        )
        // Unlike findApkFiles, the removable-volume paths are added to the fixed list rather than
        // replacing it, and a lister failure just leaves the fixed list.
        try {
            val sm = getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val volumePaths = StorageVolumeLister(sm).listVolumes().filter { it.isRemovable }.map { it.path }
            volumePaths.forEach { possibleFileList.add(File(it, target)) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Every branch below runs after the permission answer arrives.
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(Consumer<Boolean> { granted ->
            if (!granted) {
                showToast(this, "无法读取文件")
                return@Consumer
            }
            // This dialog means no candidate folder exists at all. The dialog at 466 means folders
            // exist but hold no readable APKs.
            if (!possibleFileList.any(File::exists)) {
                // File not found
                showRetryDialog(
                    target,
                    "找不到文件夹\n请确认文件夹是否被正确创建"
                )
                return@Consumer
            }
            // Folders that exist but cannot be read are skipped, and a path that can't be listed
            // adds no files.
            val availableFileList = possibleFileList.filter { it.exists() }.filter { it.canRead() }
            // Only the top level of each folder is searched; subfolders are not.
            val availableApkList = availableFileList.flatMap { folder ->
                folder.listFiles(FileFilter { it.name.endsWith(".apk", ignoreCase = true) })?.toList().orEmpty()
            }
            if (availableApkList.isEmpty()) {
                // No file available
                showRetryDialog(target, "没有找到安装包")
            } else if (availableApkList.size == 1) {
                // Only one file available
                val apkFile = availableApkList[0]
                showToast(this, apkFile.name)
                try {
                    // Errors from starting the installer are shown as a toast and don't end the
                    // flow.
                    installApk(Uri.fromFile(apkFile))
                } catch (e: Exception) {
                    e.printStackTrace()
                    e.message?.let { makeToast(this, it).show() }
                }
            } else {
                // More than one files available
                val dialogBuilder = AlertDialog.Builder(this)
                val dialogContext = dialogBuilder.context
                val fileOptions = availableApkList.map { it.name }
                val adapter =
                    ArrayAdapter<String>(dialogContext, android.R.layout.simple_dropdown_item_1line, fileOptions)
                // Choosing a row installs that file at once; row 0 starts checked.
                dialogBuilder.setSingleChoiceItems(adapter, 0) { _, which ->
                    installApk(Uri.fromFile(availableApkList[which]))
                }
                dialogBuilder.show()
            }
        })
    }

    /**
     * Offers to repeat the whole USB lookup, or to pick an APK by hand through ACTION_GET_CONTENT,
     * whose result arrives in onActivityResult.
     */
    private fun showRetryDialog(target: String, message: String) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(message)
        dialogBuilder.setPositiveButton("重试") { _, _ ->
            installFromUsb(target)
        }
        dialogBuilder.setNegativeButton("手动安装") { _, _ ->
            try {
                val installIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "application/vnd.android.package-archive"
                }
                // Throws ActivityNotFoundException when no app handles the request, which is
                // caught below.
                startActivityForResult(installIntent, pickApkRequestCode)
            } catch (e: Exception) {
                e.printStackTrace()
                showToast(this, "没有找到文件管理器")
            }
        }
        dialogBuilder.show()
    }

    /**
     * From API 24 on, file URIs can't be passed in intents, so those devices go through the
     * FileProvider path; older ones use ACTION_VIEW.
     */
    private fun installApk(apkUri: Uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            installViaPackageInstaller(apkUri)
        else
            viewApkFile(apkUri)
    }

    /**
     * Used only from installApk on API 24 and later.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private fun installViaPackageInstaller(apkUri: Uri) {
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(Consumer<Boolean> { granted ->
            if (granted) {
                try {
                    val uri = if (apkUri.scheme == "file") {
                        // Wraps a file: URI in a content URI under authority packageName +
                        // ".provider". Content URIs from the picker pass unchanged.
                        FileProvider.getUriForFile(this, packageName + ".provider", File(apkUri.path))
                    } else {
                        apkUri
                    }
                    // EXTRA_RETURN_RESULT asks the installer to return a result, and
                    // FLAG_GRANT_READ_URI_PERMISSION lets it read the content URI.
                    val intent = Intent("android.intent.action.INSTALL_PACKAGE").apply {
                        data = uri
                        putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                        putExtra(Intent.EXTRA_RETURN_RESULT, true)
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showToast(this, "无法启动安装 ${e.message ?: ""}")
                }
            } else {
                showToast(this, "无法读取文件")
            }
        })
    }

    // Install in normal way
    private fun viewApkFile(apkUri: Uri) {
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(Consumer<Boolean> { granted ->
            if (granted) {
                // Before API 24 the viewer needs a file URI, so picked content is first copied to
                // an APK file and this method runs again with that file.
                if (apkUri.scheme == "content") {
                    // openInputStream runs inside the Single, so a failure or a null stream reaches
                    // onError below.
                    val inputStreamObservable = Single.fromCallable {
                        // May return null, which then fails the Single instead of reaching the
                        // copy step.
                        this.contentResolver.openInputStream(
                            apkUri
                        )
                    }
                    // Copies the picked content into a local file
                    val copyStreamObservable = inputStreamObservable
                        .map(Function<InputStream, File> { input ->
                            // In the external cache, which the installer can read; each pick
                            // replaces it.
                            val file = File(externalCacheDir, "install.apk")
                            // Both streams are closed by use, even when the copy fails; an older
                            // install.apk is overwritten.
                            input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
                            file
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                    copyStreamObservable.subscribeBy(onError = {
                        it.printStackTrace()
                        it.message?.let { message -> showToast(this, message) }
                    }, onSuccess = {
                        viewApkFile(Uri.fromFile(it))
                    })
                    // The recursive call with the copied file handles the install, so this pass
                    // stops here.
                    return@Consumer
                }
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(apkUri, "application/vnd.android.package-archive")
                        // CLEAR_TOP brings an existing instance of the target activity to the
                        // front instead of stacking a new one.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showToast(this, "无法启动安装 ${e.message ?: ""}")
                }
            } else {
                showToast(this, "无法读取文件")
            }
        })
    }

    /**
     * Drives the install button: every choice set and "no install" not ticked.
     */
    private fun isConfigComplete(config: ConfigCombination): Boolean =
        !config.noInstall &&
        config.apkBrand != ApkBrand.NONE &&
        config.apkSource != VendorType.NONE &&
        config.apkIndustry != BusinessType.NONE

    /**
     * One snapshot of the form; equality lets distinctUntilChanged drop repeated states.
     */
    data class ConfigCombination(
        val apkBrand: ApkBrand,
        val apkSource: VendorType,
        val apkIndustry: BusinessType,
        val noInstall: Boolean
    )

    /**
     * The folders this screen looks for on each storage root; UsbDiskPrepareActivity creates the
     * same folders from these functions.
     */
    companion object {
        /**
         * Only the MT source has a helper folder, and never while "no install" is ticked.
         */
        fun hasDualscreenHelper(config: ConfigCombination): Boolean =
            !config.noInstall && config.apkSource == VendorType.MT

        /**
         * Throws for combinations without a helper, so callers check hasDualscreenHelper first.
         * The path omits industry: "helper/" + source label + "/" + brand label.
         */
        fun buildHelperPath(config: ConfigCombination): String =
            if (!hasDualscreenHelper(config)) {
                throw IllegalStateException(
                    "this combination doesn't have dualscreen helper"
                )
            } else {
                "helper/${sourceLabel(config.apkSource)}/${brandLabel(config.apkBrand)}"
            }

        /**
         * Never throws: each NONE segment becomes the placeholder label. Example: LQK, MT,
         * FASTFOOD gives "apk/" + MT's label + "/" + FASTFOOD's label + "/" + LQK's label.
         */
        fun buildApkPath(config: ConfigCombination): String =
            "apk/${sourceLabel(config.apkSource)}/${industryLabel(config.apkIndustry)}/${brandLabel(config.apkBrand)}"

        /**
         * Folder name for each brand, used as the last path segment; NONE gets the shared
         * placeholder.
         */
        fun brandLabel(brand: ApkBrand): String = when(brand) {
            ApkBrand.LQK -> "来钱快"
            ApkBrand.CASHCOW -> "CashCow"
            ApkBrand.LIGHTSBLUE -> "科闪"
            ApkBrand.ZHENZHU -> "珍珠"
            ApkBrand.LINNUO -> "林诺"
            ApkBrand.NONE -> "<请选择>"
        }

        /**
         * Folder name for each source, used as the first segment after "apk/" or "helper/".
         */
        fun sourceLabel(source: VendorType): String = when(source) {
            VendorType.MT -> "端午节"
            VendorType.SABAO -> "萨宝"
            VendorType.NONE -> "<请选择>"
        }

        /**
         * Folder name for each industry, used only in APK paths.
         */
        fun industryLabel(industry: BusinessType): String = when(industry) {
            BusinessType.RETAIL -> "商超"
            BusinessType.FASTFOOD -> "餐饮"
            BusinessType.CLOTHING -> "服装"
            BusinessType.NONE -> "<请选择>"
        }
    }

    /**
     * Direct children in layout order; nested views are not included.
     */
    private fun getChildViews(group: ViewGroup): List<View> =
        (0 until group.childCount).map(group::getChildAt)

    /**
     * Switches flipper_title between its first child (send button) and second child (progress).
     */
    private fun showViewState(state: ViewState) {
        when (state) {
            ViewState.SEND_BUTTON ->
                findViewById<ViewFlipper>(R.id.flipper_title).displayedChild = 0
            ViewState.PROGRESS ->
                findViewById<ViewFlipper>(R.id.flipper_title).displayedChild = 1
        }
    }

    /**
     * Handles only a successful pick from showRetryDialog. A missing intent or URI is ignored, and
     * the picked content URI goes through installApk like a USB file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == pickApkRequestCode && resultCode == Activity.RESULT_OK) {
            data?.let {
                val uri = data.data
                if (uri != null)
                    installApk(uri)
            }
        }
    }
}
