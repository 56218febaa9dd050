/*
 * Fills the layout_log text view with total and available memory each time the fragment starts.
 * onStart subscribes to MemInfo.Reader, which reads /proc/meminfo on the io scheduler; the result
 * arrives on the main thread, and onStop disposes the subscription so a read that ends after stop
 * does not touch the view.
 */
package me.raid.hardwarediagnose.hardware.memory

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.DataSize

/**
 * Shows the figures of the memory dialog: total memory, and free memory (MemFree plus Cached).
 */
class MemoryDiagnoseFragment : Fragment() {

    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_log, container, false)
    }

    override fun onStart() {
        super.onStart()
        disposable = MemInfo.Reader().read()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ map ->
                view!!.findViewById<TextView>(R.id.tv_log).text =
                    "总内存: ${DataSize.parse(map["MemTotal"]!!).toMegaBytes()}\n" +
                            "可用内存: ${MemoryDiagnose(requireContext()).parseMemInfo(map).toMegaBytes()}"
            }, {
                // A failed read shows the exception's text in place of the figures.
                view!!.findViewById<TextView>(R.id.tv_log).text = it.toString()
            })
    }

    override fun onStop() {
        super.onStop()
        disposable?.dispose()
    }
}
