package me.raid.hardwarediagnose.hardware.deviceinfo

import android.os.Bundle
import android.support.v4.app.i
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import b.a.d.g_2
import b.a.i_2
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.user.R

class DeviceInfoFragment : i() {

    override fun d() {
        super.d()

        // Device info is gathered off the callback and both results go to the same log view. On
        // failure, the exception text is shown in place of the info.
        i_2
                .a({
                    DeviceReportInfoFactory.gatherInfo(k()!!)
                })
                .b(b.a.a.b.a_2.a())
                .a(g_2<DeviceReportInfo> { deviceInfo ->
                    val f = formatInfo(deviceInfo)

                    // Assumes the view still exists when the result arrives; if it has been
                    // destroyed, the non-null assertion throws.
                    p()!!.findViewById<TextView>(R.id.tv_log).text = f
                }, g_2<Throwable> {
                    it.printStackTrace()
                    p()!!.findViewById<TextView>(R.id.tv_log).text = "$it"
                })
    }

    private fun formatInfo(deviceInfo: DeviceReportInfo): String {
        val f = """
            设备品牌： ${deviceInfo.brand}
            设备型号： ${deviceInfo.model}
            设备主板： ${deviceInfo.motherboard}
            设备制造商： ${deviceInfo.manufacturer}
            设备名： ${deviceInfo.name}
            设备ID： ${deviceInfo.id}
            设备序列号: ${deviceInfo.serialNumber}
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
            ACME_MODEL: ${deviceInfo.vendorModel}
            ACME_SN: ${deviceInfo.vendorSn}
        """.trimIndent()
        // Uses the application-wide Moshi instance, so this relies on the application being App.
        // The JSON is tab-indented and appended after the human-readable lines.
        val plain = k()!!.application
                .let { it as App }
                .moshi
                .adapter(DeviceReportInfo::class.java)
                .indent("\t")
                .toJson(deviceInfo)

        return "$f\n plain: $plain"
    }

    override fun f() {
        super.f()
    }

    override fun a(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState : Bundle?) : View? {
        return inflater.inflate(R.layout.fragment_device_info_diagnose,container,false)
    }
}
