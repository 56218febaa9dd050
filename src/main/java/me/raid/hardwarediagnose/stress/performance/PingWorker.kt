/*
 * Repeatedly tests whether one address is reachable on a background thread and publishes ACTIVE,
 * INACTIVE or ERROR through a BehaviorSubject. The status starts as INACTIVE and becomes ACTIVE
 * when check subscribes. dispose cancels every loop added so far, and the worker can then be
 * checked again.
 */
package me.raid.hardwarediagnose.stress.performance

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber
import java.net.InetAddress
import java.util.concurrent.Callable

class PingWorker(override val name: String, val address: InetAddress) : StressWorker {

    override fun observeStatus(): Observable<StressWorker.Status> = statusSubject
    /**
     * A BehaviorSubject replays the latest status to each new subscriber, such as a row created
     * after check.
     */
    private val statusSubject: BehaviorSubject<StressWorker.Status> = BehaviorSubject.createDefault(StressWorker.Status.INACTIVE)

    private val timeoutMs = 500

    override fun check() {
        // repeat makes the address emit without end, and flatMap runs one blocking isReachable
        // probe, with a 500 ms timeout, for each emission. The whole loop runs on one new thread,
        // so the probes run one after another. Calling check twice starts two loops.
        disposables.add(Observable.just(address)
                .repeat()
                .flatMap(Function<InetAddress, Observable<Boolean>> { Observable.fromCallable<Boolean>(Callable { it.isReachable(timeoutMs) }) })
                .doOnNext(Consumer<Boolean> { Timber.d("$address is reachable = $it") })
                .doOnSubscribe(Consumer<Disposable> { if (statusSubject.value != StressWorker.Status.ACTIVE) statusSubject.onNext(StressWorker.Status.ACTIVE) })
                .doFinally(Action { if (statusSubject.value != StressWorker.Status.INACTIVE) statusSubject.onNext(StressWorker.Status.INACTIVE) })
                .subscribeOn(Schedulers.newThread())
                .subscribe(
                        Consumer<Boolean> { if (statusSubject.value != StressWorker.Status.ACTIVE) statusSubject.onNext(StressWorker.Status.ACTIVE) },
                        Consumer<Throwable> {
                            e ->
                            e.printStackTrace()
                            // An exception from a probe ends the loop with ERROR. doFinally then
                            // runs and changes the status to INACTIVE.
                            statusSubject.onNext(StressWorker.Status.ERROR)
                        }))
    }

    override fun dispose() {
        disposables.clear()
    }

    private val disposables: CompositeDisposable = CompositeDisposable()

}
