package me.raid.hardwarediagnose.util.lines

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.EmptyDisposable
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
    // A file that can't be opened, such as a missing one, reaches onError.
    val bufferedSource = try {
      Okio.buffer(Okio.source(file))
    } catch (e: IOException) {
      EmptyDisposable.error(e, observer)
      return
    }
    val subscription = LineReaderSubscription(bufferedSource)
    observer.onSubscribe(subscription)
    // Disposal is checked before each line and before the source is read again, since disposing
    // closes it; a read already under way may then fail with an IOException.
    while (!subscription.isDisposed() && !bufferedSource.exhausted()) {
      try {
        val line = bufferedSource.readUtf8Line()
        if (line != null) {
          observer.onNext(line)
        }
      } catch (e: IOException) {
        // An error ends the stream: the source is closed and nothing follows onError.
        subscription.dispose()
        observer.onError(e)
      }
    }
    // onComplete fires only when the source is exhausted, not after disposal part-way through.
    if (!subscription.isDisposed() && bufferedSource.exhausted()) {
      observer.onComplete()
    }
    bufferedSource.close()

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
