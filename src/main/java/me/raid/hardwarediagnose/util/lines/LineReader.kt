package me.raid.hardwarediagnose.util.lines

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import okio.BufferedSource
import okio.Okio
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cold Observable that reads the file line by line on the subscribing thread, blocking until the
 * end of the file or disposal.
 */
internal class LineReader(private val file: File) : Observable<String>() {
  override fun subscribeActual(observer: Observer<in String>) {
    // Opening happens before onSubscribe, so a missing file throws out of subscribe instead of
    // reaching onError.
    val bufferedSource = Okio.buffer(Okio.source(file))
    val subscription = LineReaderSubscription(bufferedSource)
    observer.onSubscribe(subscription)
    // Disposal is checked before each line; disposing closes the source, so a read already under
    // way may fail with an IOException.
    while (!bufferedSource.exhausted() && !subscription.isDisposed()) {
      try {
        val line = bufferedSource.readUtf8Line()
        if (line != null) {
          observer.onNext(line)
        }
      } catch (e: IOException) {
        // After an error the loop keeps going while data remains, so onError may be followed by
        // more onNext calls.
        observer.onError(e)
      }
    }
    // onComplete fires only when the source is exhausted, not after disposal part-way through.
    if (bufferedSource.exhausted()) {
      observer.onComplete()
    }

  }

  class LineReaderSubscription(private val source: BufferedSource) : Disposable {
    private val disposed = AtomicBoolean(false)

    /**
     * Closing first makes a blocked read stop; the flag is set after, so a concurrent isDisposed
     * check may briefly see false.
     */
    override fun dispose() {
      source.close()
      disposed.set(true)
    }

    override fun isDisposed(): Boolean {
      return disposed.get()
    }

  }
}
