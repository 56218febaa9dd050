/*
 * Lets the user pick a tick interval and a maximum count from two spinners, then start or stop a
 * LightDiagnose run with one button. Both spinner listeners write into one shared config builder,
 * which is built only when the button starts a run. A run has two subscriptions: progress log
 * lines are appended to an on-screen log, and the diagnose result ends the run. Whether the
 * CompositeDisposable is empty is the running flag: the button handler, the result callback and
 * onDestroyView all clear it.
 */
package me.raid.hardwarediagnose.hardware.light

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.FrameRateMonitor
import java.util.concurrent.TimeUnit

class LightDiagnoseFragment : Fragment() {

    companion object

    /**
     * Mutable builder shared by both spinner listeners and the start branch; only its values at
     * the moment start is pressed go into a run.
     */
    private val diagnoseConfig = LightDiagnose.Config.Builder()
    /**
     * Holds the current run's subscriptions; clear() disposes them but leaves the set reusable, so
     * the same instance serves every later run.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_light, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Label order must match the position cases in the listener below; positions 0 to 7 map to
        // these eight labels.
        requireView().findViewById<Spinner>(R.id.sp_interval).adapter =
                ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line,
                        mutableListOf("100ms", "300ms", "500ms", "800ms", "1s", "2s", "3s", "5s"))
        requireView().findViewById<Spinner>(R.id.sp_interval).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    // Each case sets both value and unit, since the labels mix units; for example
                    // position 4 ("1s") gives interval 1 with SECONDS, not 1000 with MILLISECONDS.
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        when (position) {
                            0 -> {
                                diagnoseConfig.setInterval(100)
                                diagnoseConfig.setTimeUnit(TimeUnit.MILLISECONDS)
                            }
                            1 -> {
                                diagnoseConfig.setInterval(300)
                                diagnoseConfig.setTimeUnit(TimeUnit.MILLISECONDS)
                            }
                            2 -> {
                                diagnoseConfig.setInterval(500)
                                diagnoseConfig.setTimeUnit(TimeUnit.MILLISECONDS)
                            }
                            3 -> {
                                diagnoseConfig.setInterval(800)
                                diagnoseConfig.setTimeUnit(TimeUnit.MILLISECONDS)
                            }
                            4 -> {
                                diagnoseConfig.setInterval(1)
                                diagnoseConfig.setTimeUnit(TimeUnit.SECONDS)
                            }
                            5 -> {
                                diagnoseConfig.setInterval(2)
                                diagnoseConfig.setTimeUnit(TimeUnit.SECONDS)
                            }
                            6 -> {
                                diagnoseConfig.setInterval(3)
                                diagnoseConfig.setTimeUnit(TimeUnit.SECONDS)
                            }
                            7 -> {
                                diagnoseConfig.setInterval(5)
                                diagnoseConfig.setTimeUnit(TimeUnit.SECONDS)
                            }
                            else -> {
                                // Reached only if the adapter list grows without a matching case
                                // here.
                                throw IllegalArgumentException("what position $position")
                            }
                        }
                    }
                }
        // Six counts, indexed 0 to 5 in the listener below.
        requireView().findViewById<Spinner>(R.id.sp_count).adapter =
                ArrayAdapter<String>(context
                        , android.R.layout.simple_dropdown_item_1line
                        , mutableListOf("5", "10", "20", "30", "50", "100"))
        requireView().findViewById<Spinner>(R.id.sp_count).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    // Position picks the count directly, for example position 2 ("20") sets max
                    // count 20.
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        when(position){
                            0 -> diagnoseConfig.setMaxCount(5)
                            1 -> diagnoseConfig.setMaxCount(10)
                            2 -> diagnoseConfig.setMaxCount(20)
                            3 -> diagnoseConfig.setMaxCount(30)
                            4 -> diagnoseConfig.setMaxCount(50)
                            5 -> diagnoseConfig.setMaxCount(100)
                            else -> throw IllegalArgumentException("what position $position")
                        }
                    }
                }

        requireView().findViewById<Button>(R.id.btn_start).setOnClickListener {

            // a running diagnose holds subscriptions, so the button toggles between start and stop
            if (disposables.size() > 0){
                // Disposing both subscriptions stops the run and empties the set, so the next
                // click takes the start branch.
                disposables.clear()
                requireView().findViewById<Button>(R.id.btn_start).text = "开始"
            } else {
                requireView().findViewById<Button>(R.id.btn_start).text = "停止"
                // A fresh LightDiagnose per run, built from whatever the spinners hold now.
                val diagnose = LightDiagnose(diagnoseConfig.build())
                disposables.add(diagnose.observeProgress()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Runs on the main thread because of observeOn above, as it touches
                            // the log views.
                            FrameRateMonitor.appendLog(requireView().findViewById(R.id.tv_log)
                                    , requireView().findViewById(R.id.sv_log)
                                    , it.logLine, 50)
                        }))
                // On error the stack trace is printed and the set keeps its entries, so the button
                // still reads stop and the next click clears them.
                disposables.add(diagnose.diagnose()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Clearing here also disposes the progress subscription and brings the
                            // size back to 0, which is what lets the button start again.
                            disposables.clear()
                            requireView().findViewById<Button>(R.id.btn_start).text = "开始"
                        }, { it.printStackTrace() }))
            }
        }
    }

    /**
     * Throws once the view is gone; the callbacks above depend on onDestroyView clearing the set
     * first.
     */
    private fun requireView(): View = view!!

    override fun onDestroyView() {
        super.onDestroyView()
        // A run still going ends with the view: its callbacks write to that view.
        disposables.clear()
    }

}
