/*
 * When the dialog appears, this runs a once-per-second countdown from the session's configured
 * delay down to zero. Each step updates the dialog's message on the main thread, and at zero it
 * asks RebootManager to reboot. The countdown ends early once the dialog is no longer showing.
 */
package me.raid.hardwarediagnose.stress.reboot

import android.app.AlertDialog
import android.content.DialogInterface
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

class CountdownListener(private val info: RebootManager.RebootSessionInfo,
                        private val dialog: AlertDialog,
                        private val manager: RebootManager
) : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface?) {
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .map { info.config.delay - it }
            .filter(NonNegativePredicate)
            .observeOn(AndroidSchedulers.mainThread())
            // The ticks end at zero, or at the first one after the dialog has closed.
            .takeUntil { it == 0L || !this.dialog.isShowing }
            .subscribe({
                Timber.d("countdown: $it")
                // takeUntil still delivers the item that ends the stream, so this check stops a
                // closed dialog from being updated.
                if (this.dialog.isShowing) {
                    this.dialog.setMessage(
                        "已重启${info.rebootedTimes}/${info.config.times}次" +
                                "\n设备将在${it}秒后重启"
                    )
                    // Reboot is requested only on the zero tick while the dialog is open, so
                    // cancelling first prevents it.
                    if (it == 0L) {
                        this.manager.reboot()
                    }
                }
            }, {
                // Errors replace the dialog's message text.
                it.printStackTrace()
                this.dialog.setMessage("$it")
            })
    }
}
