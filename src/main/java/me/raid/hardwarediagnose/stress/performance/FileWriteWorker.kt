/*
 * Repeatedly writes a short UTF-8 string to the given file and deletes it, on a new thread, until
 * the loop is disposed or a write throws. Its state is published as ACTIVE, INACTIVE or ERROR
 * through a BehaviorSubject. Each check call starts one more loop and adds its subscription to the
 * composite, and dispose ends every loop started so far.
 */
package me.raid.hardwarediagnose.stress.performance

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import okio.Okio
import java.io.File

class FileWriteWorker(private val file: File) : StressWorker {
  private val statusSubject = BehaviorSubject.createDefault(StressWorker.Status.INACTIVE)
  private val disposables = CompositeDisposable()

  override val name: String get() = "write ${file.name}"

  override fun observeStatus(): Observable<StressWorker.Status> = statusSubject

  override fun check() {
    disposables.add(
        Observable.just("42").repeat()
            .doOnNext(Consumer<String> {
              // Each pass opens the file, writes, flushes and closes it, then deletes it, so every
              // pass creates the file again.
              Okio.buffer(Okio.sink(file)).use { sink ->
                sink.writeUtf8(it)
                sink.flush()
              }
              file.delete()
            })
            .doOnSubscribe(Consumer<Disposable> {
              if (statusSubject.value != StressWorker.Status.ACTIVE) {
                statusSubject.onNext(StressWorker.Status.ACTIVE)
              }
            })
            .doFinally(Action {
              if (statusSubject.value != StressWorker.Status.INACTIVE) {
                statusSubject.onNext(StressWorker.Status.INACTIVE)
              }
            })
            .subscribeOn(Schedulers.newThread())
            .subscribe(Consumer<String> { }, Consumer<Throwable> {
              it.printStackTrace()
              // doFinally runs after this handler, so an ERROR state is soon replaced by INACTIVE.
              statusSubject.onNext(StressWorker.Status.ERROR)
            })
    )
  }

  override fun dispose() {
    this.disposables.clear()
  }
}
