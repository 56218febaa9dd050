/*
 * Shows the Bluetooth diagnosis in a fragment: the update button and every resume start a new run,
 * and the outcome is written as text into tv_log. startDiagnose runs BluetoothDiagnose on the
 * default adapter and delivers the result on the main thread. It disables the button while a run
 * is pending and re-enables it when the run ends. Results go to a LifecycleAwareObserver tied to
 * ON_STOP.
 */
package me.raid.hardwarediagnose.hardware.bluetooth

import android.arch.lifecycle.Lifecycle
import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_bluetooth_diagnose.*
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.LifecycleAwareObserver

class BluetoothDiagnoseFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bluetooth_diagnose, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btn_update.setOnClickListener {
            startDiagnose()
        }
    }

    override fun onResume() {
        super.onResume()
        startDiagnose()
    }

    private fun startDiagnose() {
        // getDefaultAdapter returns null on devices without Bluetooth, which diagnose turns into a
        // failing report rather than an error.
        BluetoothDiagnose(activity!!, BluetoothAdapter.getDefaultAdapter())
            .diagnose()
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { btn_update.isEnabled = false }
            .doFinally { btn_update.isEnabled = true }
            .subscribe(
                LifecycleAwareObserver.create(
                    lifecycle,
                    Lifecycle.Event.ON_STOP,
                    {
                        // Missing info keys and a null extra are printed as the text "null", so a
                        // passing report shows "null" on its last header line.
                        tv_log.text = """
                        名称: ${it.info["Name"]}
                        状态: ${it.info["State"]}
                        MAC 地址: ${it.info["MAC address"]}
                        信息: ${it.extra}
                    """.trimIndent() + buildString {
                            // After trimIndent each device piece is "\nname: rssi", so devices
                            // appear one per line under the header.
                            it.devices.keys.forEach { k ->
                                append("""

                                $k: ${it.devices[k]}
                            """.trimIndent())
                            }
                        }
                    },
                    {
                        // Errors are only printed; tv_log keeps its previous text.
                        it.printStackTrace()
                    }
                )
            )
    }

}
