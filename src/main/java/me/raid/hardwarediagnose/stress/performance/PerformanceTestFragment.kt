/*
 * Runs performance load tests inside a dialog while showing a live frame-rate readout. Spinner
 * choices set how many ping workers or file workers to add, and each batch goes into its own
 * WorkerGroup. Each worker gets a row built by WorkerItemHolder, and the row colours itself from
 * the worker's status stream. A worker is started with check only after its row exists. The
 * frame-rate monitor starts in onStart and can be toggled by tapping its area. onDestroy disposes
 * every worker left in both groups.
 */
package me.raid.hardwarediagnose.stress.performance

import android.arch.lifecycle.Lifecycle
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_performance_test.*
import kotlinx.android.synthetic.main.layout_network_thread_item.btn_cancel
import kotlinx.android.synthetic.main.layout_network_thread_item.tv_name
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.FrameRateMonitor
import me.raid.hardwarediagnose.util.LifecycleAwareObserver

class PerformanceTestFragment : Fragment() {

    /**
     * The frame-rate sampling period, 100 milliseconds, combined with intervalUnit.
     */
    private val intervalValue = 100L
    private val intervalUnit = TimeUnit.MILLISECONDS

    private val networkPool: WorkerGroup = WorkerGroup.impl()
    private val ioPool: WorkerGroup = WorkerGroup.impl()
    /**
     * This single generator, seeded with the current time, supplies every random ping address and
     * every random file name.
     */
    private val random = Random(System.currentTimeMillis())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_performance_test, container, false)
    }

    /**
     * Null until the first monitor starts; a disposed observer counts as stopped for the toggle
     * below.
     */
    private var fpsObserver: LifecycleAwareObserver<Int>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A tap stops a live monitor, or else subscribes a new one, so there is never a second
        // live subscription from this toggle.
        layout_fps.setOnClickListener({
            if (fpsObserver != null && !fpsObserver!!.isDisposed) {
                disposeFpsObserver()
            } else {
                startFpsMonitor()
            }
        })

        run {
            val spinner = sp_network_thread_num
            spinner.adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_dropdown_item_1line, listOf("1", "5", "10", "100"))
        }
        run {
            val spinner = sp_io_thread_num
            spinner.adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_dropdown_item_1line, listOf("1", "5", "10", "100"))
        }
        btn_add_network_thread.setOnClickListener({ addNetworkWorkers() })
        btn_clear_network_thread.setOnClickListener({ clearNetworkWorkers() })
        btn_add_io_thread.setOnClickListener({ addIoWorkers() })
        btn_clear_io_thread.setOnClickListener({ clearIoWorkers() })
    }

    /**
     * Maps a spinner position to a worker count and has to match the adapter order "1", "5", "10",
     * "100". For example, position 2 gives 10 workers, and any other position throws.
     */
    private fun networkThreadCount(position: Int): Int = when (position) {
        0 -> 1
        1 -> 5
        2 -> 10
        3 -> 100
        else -> throw IllegalArgumentException("what position: $position")
    }

    private fun addNetworkWorkers() {
        val count = networkThreadCount(sp_network_thread_num.selectedItemPosition)
        // The range 0..count-1 holds count entries, so position 1 gives five workers, each with
        // its own random address.
        val list: List<StressWorker> = (0..(count - 1)).map {
            WorkerFactory.PingWorkerFactory.createRandomAddress(random)
        }
        networkPool.add(list)

        val inflater = LayoutInflater.from(context!!)
        list.forEach { worker ->
            val itemHolder = WorkerItemHolder.create(inflater, worker)
            layout_network_thread_container.addView(itemHolder.containerView)
        }
        // check is called only after every row has subscribed to its worker's status.
        list.forEach { it.check() }
    }

    private fun clearNetworkWorkers() {
        // Removing the views by themselves would not stop the workers, so the group is cleared
        // first.
        networkPool.clear()
        layout_network_thread_container.removeAllViews()
    }

    private fun ioThreadCount(position: Int): Int = when (position) {
        0 -> 1
        1 -> 5
        2 -> 10
        3 -> 100
        else -> throw IllegalArgumentException("what position: $position")
    }

    private fun addIoWorkers() {
        val count = ioThreadCount(sp_io_thread_num.selectedItemPosition)
        val dir = context!!.getExternalFilesDir(null)
        // Every file worker gets a file with a random numeric name in the app's external files
        // directory.
        val list: List<StressWorker> = (0..(count - 1)).map {
            WorkerFactory.FileWorkerFactory.createRandomFile(dir, random)
        }

    ioPool.add(list)

        val inflater = LayoutInflater.from(context!!)
        list.forEach { worker ->
            val itemHolder = WorkerItemHolder.create(inflater, worker)
            layout_io_container.addView(itemHolder.containerView)
        }
        list.forEach { it.check() }
    }

    private fun clearIoWorkers() {
        ioPool.clear()
        layout_io_container.removeAllViews()
    }

    override fun onStart() {
        super.onStart()
        startFpsMonitor()
    }

    /**
     * The observer is handed the fragment lifecycle and ON_STOP. Values and errors both show up as
     * text in tv_fps.
     */
    private fun startFpsMonitor() {
        fpsObserver = LifecycleAwareObserver.create(
                lifecycle,
                Lifecycle.Event.ON_STOP,
                Consumer<Int> { t -> tv_fps.text = t.toString() },
                Consumer<Throwable> { t -> tv_fps.text = t.toString() }
        )
        // Results are moved to the main thread because the consumers touch views. The text turns
        // black when the subscription starts and light grey when it ends, so grey means the
        // monitor is stopped.
        FrameRateMonitor.observeFrameRate(intervalValue, intervalUnit)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { tv_fps.setTextColor(Color.BLACK) })
                .doFinally(Action { tv_fps.setTextColor(Color.LTGRAY) })
                .subscribe(fpsObserver!!)
    }

    private fun disposeFpsObserver() {
        fpsObserver?.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        networkPool.disposeAll()
        ioPool.disposeAll()
    }

    /**
     * Implements LayoutContainer so the synthetic tv_name and btn_cancel resolve inside this row's
     * view rather than inside the fragment.
     */
    class WorkerItemHolder(override val containerView: View?, worker: StressWorker) : LayoutContainer {

        companion object WorkerItemFactory {
            private val layoutRes = R.layout.layout_network_thread_item

            val layoutId: Int
                get() = layoutRes

            /**
             * The row is inflated with no parent; the caller attaches it to a container.
             */
            fun create(inflater: LayoutInflater, worker: StressWorker): WorkerItemHolder = WorkerItemHolder(inflater.inflate(layoutId, null), worker)
        }

        init {
            tv_name.text = worker.name
            worker.observeStatus()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<StressWorker.Status?> {
                        status ->
                        when(status) {
                            StressWorker.Status.ACTIVE -> containerView?.setBackgroundColor(Color.GREEN)
                            StressWorker.Status.INACTIVE -> containerView?.setBackgroundColor(Color.LTGRAY)
                            StressWorker.Status.ERROR -> containerView?.setBackgroundColor(Color.RED)
                        }
                    })
            // Cancel stops the worker and removes its row from whichever container holds it.
            btn_cancel.setOnClickListener {
                worker.dispose()
                (containerView?.parent as ViewGroup).removeView(containerView)
            }
        }
    }

}
