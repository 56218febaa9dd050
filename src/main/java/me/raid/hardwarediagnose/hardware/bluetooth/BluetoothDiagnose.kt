/*
 * Runs a Bluetooth check as a DiagnoseTask and emits a single Report. Nothing happens until the
 * returned Single is subscribed. With no adapter, diagnose returns a failing report right away.
 * Otherwise it switches the adapter on, waits until it is enabled, and starts discovery while
 * listening for found-device broadcasts, for five seconds counted from subscription. The collected
 * device and RSSI pairs are then combined with the adapter's address, name and state into a
 * passing Report, whose nested data class also fixes the JSON names used for serialization.
 */
package me.raid.hardwarediagnose.hardware.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import io.reactivex.Observable
import io.reactivex.Single
import com.cantrowitz.rxbroadcast.RxBroadcast
import java.util.concurrent.TimeUnit

/**
 * Bluetooth diagnose task, which reports the adapter info and the nearby devices discovered within 5 seconds.
 */
class BluetoothDiagnose(
    private val context: Context,
    private val bluetoothAdapter: BluetoothAdapter?
) : DiagnoseTask {
    /**
     * Same value as the default project in Report.
     */
    override fun getProject(): Int = 4

    /**
     * The adapter's MAC address is read below, which lint reports under HardwareIds.
     */
    @SuppressLint("HardwareIds")
    override fun diagnose(): Single<out Report> {
        // A null adapter skips all broadcasts and discovery: the report fails, info and devices
        // are empty, and only extra holds a message.
        if (bluetoothAdapter == null) return Single.just(
            Report(
                pass = false,
                info = mapOf(),
                extra = "没有蓝牙功能",
                devices = mutableMapOf()
            )
        )
        // The chain is: switch on, wait for the first moment the adapter is enabled, then listen
        // for ACTION_FOUND. The time limit ends the chain, the results are turned into device/RSSI
        // pairs, and collect folds them into one list, so the Single yields an empty list if
        // nothing is found.
        val foundDeviceEvent = Observable.just(Any())
            .flatMap {
                // The filter tests isEnabled rather than the broadcast's state extra, so any
                // state-change broadcast triggers a recheck. take(1) stops waiting at the first
                // enabled observation.
                bluetoothAdapter.enable()
                // enable() only starts switching the adapter on; discovery waits until it is on
                // (the state is checked again once the state-change receiver is registered).
                RxBroadcast.fromBroadcast(context, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
                    .mergeWith(Observable.just(Intent()))
                    .filter { bluetoothAdapter.isEnabled }
                    .take(1)
            }
            .flatMap {
                // The ACTION_FOUND stream never completes by itself; only the 5-second take below
                // ends it, and that disposal is what cancels discovery.
                RxBroadcast.fromBroadcast(
                    context, IntentFilter(BluetoothDevice.ACTION_FOUND)
                ).doOnSubscribe { bluetoothAdapter.startDiscovery() } // Start device discovery after observing broadcast
                    .doOnDispose { bluetoothAdapter.cancelDiscovery() } // Cancel device discovery when observing stops
            }
            .take(5, TimeUnit.SECONDS)// Collect found devices until 5 seconds after the start (switching on included)
            .map {
                val device = it.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as BluetoothDevice
                // A missing RSSI extra falls back to Short.MIN_VALUE, so such a device shows
                // "-32768".
                val rssi = it.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                device to rssi
            }
            .collect(
                { mutableListOf<Pair<BluetoothDevice, Short>>() }, // List to collect found devices
                { l: MutableList<Pair<BluetoothDevice, Short>>, it: Pair<BluetoothDevice, Short> ->
                    l.add(it)
                }
            )

        // Adapter info is read after discovery ends, so State reflects the adapter at that moment,
        // normally "On".
        return foundDeviceEvent.map {
            val info = mutableMapOf(
                "MAC address" to bluetoothAdapter.address,
                "Name" to bluetoothAdapter.name,
                "State" to when (bluetoothAdapter.state) {
                    // Integer state constants become text; any other value is reported as
                    // "Unknown".
                    BluetoothAdapter.STATE_OFF -> "Off"
                    BluetoothAdapter.STATE_ON -> "On"
                    BluetoothAdapter.STATE_TURNING_OFF -> "Turning Off"
                    BluetoothAdapter.STATE_TURNING_ON -> "Turning On"
                    else -> "Unknown"
                }
            )

            // Detail info for nearby device
            val devices = it.associateBy(
                { it.first.name ?: it.first.address },
                { it.second.toString() })

            // Pass is true whenever an adapter exists, even if no device was found; extra stays
            // null. If two found entries share a key (same name, or the same device seen twice),
            // the later pair's RSSI wins: "Headset" at -60 then -70 gives "Headset" to "-70".
            Report(
                pass = true,
                info = info,
                devices = devices
            )
        }
    }

    /**
     * result is derived from pass when not given, 1 for true and 0 for false. project and result
     * are stored under the JSON names testProject and testResult.
     */
    @JsonClass(generateAdapter = true)
    data class Report(
        @Json(name = "pass") val pass: Boolean,
        @Json(name = "info") val info: Map<String, String>,
        @Json(name = "devices") val devices: Map<String, String>,
        @Json(name = "extra") val extra: String? = null,
        @Json(name = "title") override val title: String = "Bluetooth",
        @Json(name = "testProject") override val project: Int = 4,
        @Json(name = "testResult") override val result: Int = if (pass) {
            1
        } else {
            0
        }
    ) : StandardDiagnoseReport
}
