/*
 * Shows the device clock next to a network-corrected time fetched over NTP. The sync runs in
 * NtpSync on the IO scheduler each time the fragment starts and each time the update button is
 * pressed. Results come back on the main thread, where both times are read and written into two
 * text views. The update button stays disabled while a sync is in flight and is re-enabled when it
 * ends, whether it succeeded or failed.
 */
package me.raid.hardwarediagnose.hardware.time

import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.instacart.library.truetime.TrueTime
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.LifecycleAwareObserver
import timber.log.Timber

class TimeDiagnoseFragment : Fragment() {

    private val tag = "TimeDiagnoseFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_time_diagnose, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.findViewById(R.id.btn_update) as Button).setOnClickListener(this::onUpdateClick)
    }

    override fun onStart() {
        super.onStart()

        // Runs a fresh sync each time the fragment becomes visible, not only on first creation.
        updateTime()
    }

    private fun updateTime() {
        // fromCallable turns the blocking NtpSync call into a one-item stream, so the handler
        // below runs only after initialisation has finished or failed.
        Observable.fromCallable { NtpSync.syncTime() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { view!!.findViewById<Button>(R.id.btn_update).isEnabled = false })
                .doFinally(Action { view!!.findViewById<Button>(R.id.btn_update).isEnabled = true })
                .subscribe(LifecycleAwareObserver
                        .create<Unit>(lifecycle,
                                Lifecycle.Event.ON_STOP,
                                Consumer<Unit> {
                                    // Both times are read here on the main thread after the sync,
                                    // so they are taken at almost the same moment and can be
                                    // compared directly.
                                    val localTime = java.util.Date()
                                    val network = TrueTime.now()
                                    view!!.findViewById<TextView>(R.id.tv_local_time).text = localTime.toString()
                                    view!!.findViewById<TextView>(R.id.tv_network_time).text = network.toString()
                                    Timber.d("local: $localTime, network: $network")
                                },
                                Consumer<Throwable> { error ->
                                    error.printStackTrace()
                                    // On failure the network-time field shows the error's text
                                    // instead of a time, and the local-time field keeps its
                                    // previous value.
                                    view!!.findViewById<TextView>(R.id.tv_network_time).text = error.toString()
                                }))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onUpdateClick(@Suppress("UNUSED_PARAMETER") button: View) {
        updateTime()
    }

    internal object NtpSync {
        /**
         * Blocks until TrueTime has queried the NTP host; it is called only from the background
         * scheduler above and from TimeDiagnose's. A failure here reaches the caller's error path.
         */
        fun syncTime() {
            // Waits at most 5000 ms to connect before the call fails with an error.
            TrueTime.build()
                .withNtpHost("0.asia.pool.ntp.org")
                .withConnectionTimeout(5000)
                .initialize()
        }
    }
}
