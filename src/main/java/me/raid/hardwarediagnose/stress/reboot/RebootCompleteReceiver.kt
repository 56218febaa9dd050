package me.raid.hardwarediagnose.stress.reboot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import me.raid.hardwarediagnose.App
import timber.log.Timber

class RebootCompleteReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    // Both values are nullable in the signature; without both there is nothing to resume.
    if (context == null || intent == null) return
    Timber.d(intent.action)
    val app = context.applicationContext as App
    when (intent.action) {
      // A direct-boot device sends LOCKED_BOOT_COMPLETED before BOOT_COMPLETED in the same boot;
      // only the latter resumes, so each boot is counted once.
      Intent.ACTION_BOOT_COMPLETED -> {
        app.rebootManager.resumeSession()
      }
    }
  }
}
