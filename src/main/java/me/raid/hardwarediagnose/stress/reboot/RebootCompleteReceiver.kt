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
      // The locked-boot action can arrive before the user unlocks the device, and a normal boot
      // then sends ACTIVE_BOOT_COMPLETED as well; resumeSession may run twice per boot.
      Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_BOOT_COMPLETED -> {
        app.rebootManager.resumeSession()
      }
    }
  }
}
