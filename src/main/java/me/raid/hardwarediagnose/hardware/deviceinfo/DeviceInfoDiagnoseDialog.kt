/*
 * Shows a dialog that lists device identifiers and checks them, and enables the positive button
 * only when every check passes. Each time the window gains focus, populateDeviceInfo reads a fresh
 * DeviceInfo, fills the rows and calls runChecks. runChecks picks the checks by model, marks
 * failing rows with an error and merges the results into one Boolean. The views and the checkRun
 * subscription are shared state, and the views exist only after setContentView in onCreate.
 * Callers may register the positive and negative listeners, which run before the dialog dismisses
 * itself.
 */
package me.raid.hardwarediagnose.hardware.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatDialog
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.ArrayList
import java.util.concurrent.Callable
import me.raid.hardwarediagnose.api.ServerApi
import me.raid.hardwarediagnose.hardware.deviceinfo.check.SerialNumberCheck
import me.raid.hardwarediagnose.hardware.deviceinfo.check.ModelRuleCheck
import me.raid.hardwarediagnose.hardware.deviceinfo.check.SabaoModelCheck
import me.raid.hardwarediagnose.hardware.deviceinfo.check.SabaoSerialCheck
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.SystemProps
import me.raid.hardwarediagnose.util.moshi
import me.raid.hardwarediagnose.util.retrofit
import me.raid.hardwarediagnose.util.showToast
import me.raid.hardwarediagnose.widget.ButtonsLayout
import me.raid.hardwarediagnose.widget.LabelAndContentView
import me.raid.hardwarediagnose.widget.ToolbarLayout

class DeviceInfoDiagnoseDialog(context: Context) : AppCompatDialog(context) {

	/**
	 * Lazy, so the lookup waits until setupListeners first reads it after setContentView; reading
	 * it earlier would make the non-null findViewById below throw.
	 */
	val layoutToolbar: ToolbarLayout by lazy { ToolbarLayout(findViewById(R.id.bar)) }
	val layoutButtons: ButtonsLayout by lazy { ButtonsLayout(findViewById(R.id.layout_buttons)) }

	/**
	 * Setters are private; callers set these through setOnPositiveClickListener and
	 * setOnNegativeClickListener.
	 */
	var positiveClickListener: ((View) -> Unit)? = null
		private set
	var negativeClickListener: ((View) -> Unit)? = null
		private set

	// The checks' latest run; a new run disposes it, so an older one cannot finish last.
	private var checkRun: Disposable? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.dialog_device_info_diagnose)

		// Anchors the dialog to the top of the screen.
		window.setGravity(Gravity.TOP)

		setupListeners()
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)

		// The dialog regains focus when a SystemPropertyModifyDialog shown from here closes, so an
		// edited property is re-read and re-checked.
		if (hasFocus) {
			populateDeviceInfo()
		}
	}

	private fun setupListeners() {
		layoutToolbar.toolbar.setTitle("设备信息")

		// The two edit icons open SystemPropertyModifyDialog for the property behind each Sabao
		// row.
		findViewById<ImageView>(R.id.iv_sabao_sn_modify).setOnClickListener {
			SystemPropertyModifyDialog(context, "persist.sys.sn").show()
		}

		findViewById<ImageView>(R.id.iv_sabao_model_modify).setOnClickListener {
			SystemPropertyModifyDialog(context, "persist.sys.model").show()
		}

		// The caller's listener runs first, then the dialog closes, whichever button is pressed.
		layoutButtons.positiveButton.setOnClickListener {
			positiveClickListener?.invoke(it)
			dismiss()
		}

		layoutButtons.negativeButton.setOnClickListener {
			negativeClickListener?.invoke(it)
			dismiss()
		}
	}

	private fun populateDeviceInfo() {
		val info = DeviceInfoProvider.getDeviceInfo(context)

		findViewById<LabelAndContentView>(R.id.layout_model).setContent(info.model)
		findViewById<LabelAndContentView>(R.id.layout_device_serial).setContent(info.serial)
		findViewById<LabelAndContentView>(R.id.layout_cpu_id).setContent(info.cpuId)
		findViewById<LabelAndContentView>(R.id.layout_screen_resolution).setContent(info.screenResolution)
		findViewById<LabelAndContentView>(R.id.layout_device_wlan_mac).setContent(info.wlanMac)
		findViewById<LabelAndContentView>(R.id.layout_imei).setContent(info.imei)
		findViewById<LabelAndContentView>(R.id.layout_sabao_sn).setContent(info.sabaoSerial)
		findViewById<LabelAndContentView>(R.id.layout_sabao_model).setContent(info.sabaoModel)
		// The build number comes straight from a system property, not from DeviceInfo;
		// ModelRuleCheck reports its errors on this row.
		findViewById<LabelAndContentView>(R.id.layout_build_number).setContent(SystemProps.getProperty("ro.build.version.incremental"))

		runChecks(info)
	}

	@SuppressLint("CheckResult")
	private fun runChecks(info: DeviceInfo) {
		val checks: MutableList<Single<Boolean>> = ArrayList()

		// Model 为空时使用 SabaoModel
		val model = if (info.model.isNullOrEmpty()) info.sabaoModel else info.model

		// A null model matches no listed name and so takes the else branch, which runs five
		// checks; the listed models run only the CPU ID check.
		when (model) {
			// 这些型号只检查 CPU ID
			"LQK-A7", "LQK-NM10.6", "A7", "MID", "N10", "Q11", "S15", "S16" -> {
				val oldModelCheck = SerialNumberCheck(info)
				checks += oldModelCheck.check()
						.doOnSuccess(Consumer { result ->
							findViewById<LabelAndContentView>(R.id.layout_cpu_id)
									.apply {
										// Enabled before the text is set, and cleared after the
										// map below when the result passes, so a passing result
										// leaves the row without an error.
										isErrorEnabled = true
										error = when (result) {
											SerialNumberCheck.SerialNumberResult.ALL_ZERO -> "CPU ID不应该全部是0"
											SerialNumberCheck.SerialNumberResult.BLANK -> "CPU ID不应该为空"
											SerialNumberCheck.SerialNumberResult.NOT_EXIST -> "CPU ID 不存在"
											else -> null
										}
									}
						})
						.map<Boolean> { it.isPassed() }
						.doOnSuccess(Consumer { findViewById<LabelAndContentView>(R.id.layout_cpu_id).isErrorEnabled = !it })
			}
			else -> {
				// 输入
				val sabaoSerialCheck = SabaoSerialCheck(info)
				// 检查
				checks += sabaoSerialCheck.check()
						// 将result映射成用户可以理解的信息
						.doOnSuccess(Consumer { result ->
							findViewById<LabelAndContentView>(R.id.layout_sabao_sn)
									.apply {
										isErrorEnabled = true
										error = when (result) {
											SabaoSerialCheck.SabaoSerialResult.CONTAIN_LOWERCASE -> "包含小写字母"
											SabaoSerialCheck.SabaoSerialResult.LENGTH_SHORTER_THAN_21 -> "长度小于21"
											SabaoSerialCheck.SabaoSerialResult.CONTAIN_WHITESPACE -> "包含空白字符"
											SabaoSerialCheck.SabaoSerialResult.NOT_EXIST -> "不存在"
											else -> null
										}
									}
						})
						// 最后提取是否成功
						.map<Boolean> { it.isPassed() }
						.doOnSuccess(Consumer { findViewById<LabelAndContentView>(R.id.layout_sabao_sn).isErrorEnabled = !it })

				// 输入
				val sabaoModelCheck = SabaoModelCheck(info)
				// 检查
				checks += sabaoModelCheck.check()
						.doOnSuccess(Consumer { result ->
							findViewById<LabelAndContentView>(R.id.layout_sabao_model)
									.apply {
										isErrorEnabled = true
										error = when (result) {
											SabaoModelCheck.SabaoModelResult.CONTAIN_LOWERCASE -> "包含小写字母"
											SabaoModelCheck.SabaoModelResult.CONTAIN_WHITESPACE -> "包含空白字符"
											SabaoModelCheck.SabaoModelResult.NOT_EXIST -> "不存在"
											else -> null
										}
									}
						})
						.map<Boolean> { it.isPassed() }
						.doOnSuccess(Consumer { findViewById<LabelAndContentView>(R.id.layout_sabao_model).isErrorEnabled = !it })

				// 需要 Model 和 SabaoModel 一致
				checks += Single.fromCallable(Callable { info.model == info.sabaoModel })
						.doOnSuccess(Consumer { passed ->
							if (!passed) {
								// This compares the raw info.model, not the fallback model, so an
								// empty model with a non-empty Sabao model fails here.
								findViewById<LabelAndContentView>(R.id.layout_model).apply {
									error = "和 Sabao Model 不一致"
									isErrorEnabled = true
								}
							} else {
								findViewById<LabelAndContentView>(R.id.layout_model).apply {
									error = null
									isErrorEnabled = false
								}
							}
						})

				// newBuilder builds a separate Retrofit with the Moshi converter added, leaving
				// the instance from context.retrofit() unchanged.
				val serverApi = context.retrofit()
						.newBuilder()
						.addConverterFactory(MoshiConverterFactory.create(context.moshi()))
						.build()
						.create(ServerApi::class.java)

				// Only this check leaves the calling thread: it runs on io and returns to the main
				// thread before its callback touches views.
				checks += ModelRuleCheck(info, serverApi).check()
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.doOnSuccess(Consumer { result ->
							findViewById<LabelAndContentView>(R.id.layout_build_number)
									.apply {
										// The when has no else, so it compiles only while these
										// four cases cover every ModelRuleResult.
										isErrorEnabled = !result.isPassed()
										error = when (result) {
											is ModelRuleCheck.ModelRuleResult.ErrorResult -> "网络错误: ${result.code} ${result.message}"
											is ModelRuleCheck.ModelRuleResult.MismatchResult -> "服务器处理失败: ${result.code}"
											is ModelRuleCheck.ModelRuleResult.PassResult -> null
											is ModelRuleCheck.ModelRuleResult.VersionOutdatedResult -> "固件版本小于${result.version}"
										}
									}
						})
						.map<Boolean> { it.isPassed() }
			}
		}

		// All results are collected and then reduced with all. For example, [true, false, true,
		// true] gives false, and the old-model branch's single result gives that result.
		val checkResult = Single.merge(checks)
				.collect(Callable<MutableList<Boolean>> { ArrayList() }, BiConsumer<MutableList<Boolean>, Boolean> { list, passed -> list.add(passed) })
				.map<Boolean> { it.all { value -> value } }
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(Consumer { findViewById<Button>(R.id.btn_positive).isEnabled = false })
				.doOnSuccess(Consumer { findViewById<Button>(R.id.btn_positive).isEnabled = true })

		// Disposing before subscribing stops a run that is still pending, such as a slow network
		// check, from writing to the views after a newer run.
		checkRun?.dispose()
		// The positive button is disabled on subscribe and set to the combined result on success.
		// If any check fails with an error, the button stays disabled and the error message is
		// shown as a toast.
		checkRun = checkResult.subscribeBy({ throwable: Throwable ->
			throwable.printStackTrace()
			throwable.message?.let { context.showToast(it) }
		}, { passed: Boolean -> findViewById<Button>(R.id.btn_positive).isEnabled = passed })
	}

	// The views looked up here are all in the dialog's layout.
	override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

	/**
	 * Stored for the positive button's click handler and invoked before dismiss.
	 */
	fun setOnPositiveClickListener(l: (View) -> Unit) {
		positiveClickListener = l
	}

	/**
	 * Stored for the negative button's click handler and invoked before dismiss.
	 */
	fun setOnNegativeClickListener(l: (View) -> Unit) {
		negativeClickListener = l
	}
}
