/*
 * Shows gathered device info as text. onStart subscribes to a one-shot Observable that calls
 * DeviceInfoProvider.getDeviceInfo off the main thread and writes the text into the tv_log view of
 * the layout inflated in onCreateView; onStop disposes that subscription. formatInfo builds
 * labelled lines for each field, then appends the same DeviceInfo as tab-indented JSON from the
 * App's Moshi instance.
 */
package me.raid.hardwarediagnose.hardware.deviceinfo

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.R

class DeviceInfoFragment : Fragment() {

    /**
     * Current subscription, kept so onStop can cancel it; it is null before the first onStart and
     * replaced on each later one.
     */
    private var gathering: Disposable? = null

    override fun onStart() {
        super.onStart()

        // Device info is gathered on the io scheduler, until the screen stops, and both results go
        // to the same log view. On failure, the exception text is shown in place of the info.
        gathering = Observable
                .fromCallable({
                    // fromCallable passes any exception from here, such as activity!! failing
                    // while detached, to the error consumer.
                    DeviceInfoProvider.getDeviceInfo(activity!!)
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<DeviceInfo> { deviceInfo ->
                    val text = formatInfo(deviceInfo)

                    // view!! needs the view from onCreateView; findViewById returns null if tv_log
                    // is absent from that layout.
                    view!!.findViewById<TextView>(R.id.tv_log).text = text
                }, Consumer<Throwable> {
                    it.printStackTrace()
                    // "$it" is the throwable's toString, that is, the class name followed by the
                    // message.
                    view!!.findViewById<TextView>(R.id.tv_log).text = "$it"
                })
    }

    private fun formatInfo(deviceInfo: DeviceInfo): String {
        // trimIndent removes the shared leading indentation, so each label starts at column zero.
        val text = """
            设备品牌： ${deviceInfo.brand}
            设备型号： ${deviceInfo.model}
            设备主板： ${deviceInfo.motherboard}
            设备制造商： ${deviceInfo.manufacturer}
            设备名： ${deviceInfo.name}
            设备ID： ${deviceInfo.id}
            设备序列号: ${deviceInfo.serial}
            设备fingerprint: ${deviceInfo.fingerprint}
            abi: ${deviceInfo.abi}
            abi2: ${deviceInfo.abi2}
            CPU核心： ${deviceInfo.cpuCores}
            CPU ID: ${deviceInfo.cpuId}
            CPU 类型： ${deviceInfo.cpuType}
            imei: ${deviceInfo.imei}
            android id: ${deviceInfo.androidId}
            像素密度： ${deviceInfo.pixelDensity}
            屏幕分辨率： ${deviceInfo.screenResolution}
            存储空间： ${deviceInfo.storage}
            root权限: ${deviceInfo.root}
            deviceId: ${deviceInfo.deviceId}
            ACME_MODEL: ${deviceInfo.sabaoModel}
            ACME_SN: ${deviceInfo.sabaoSerial}
        """.trimIndent()
        // The application is cast to App to reuse its Moshi; indent("\t") spreads the JSON over
        // lines with one tab per nesting level.
        val plain = activity!!.application
                .let { it as App }
                .moshi
                .adapter(DeviceInfo::class.java)
                .indent("\t")
                .toJson(deviceInfo)

        // The result is the labelled lines, a newline, then the JSON after the " plain: " prefix.
        return "$text\n plain: $plain"
    }

    override fun onStop() {
        super.onStop()
        // The ?. call skips dispose when onStart never set a subscription.
        gathering?.dispose()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState : Bundle?) : View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_device_info_diagnose,container,false)
    }
}
