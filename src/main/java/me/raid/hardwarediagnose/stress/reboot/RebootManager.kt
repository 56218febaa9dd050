/*
 * Runs a reboot stress session. schedule stores the session as JSON in private preferences and
 * reboots the device. On each later boot the boot receiver calls resumeSession, which counts the
 * boot and opens RebootingActivity while the count is below the configured times. cancel only
 * flips the stored status to INACTIVE, which stops further counting. Except on the brand served by
 * a broadcast, reboot tries several routes in turn and throws only when all of them fail.
 */
package me.raid.hardwarediagnose.stress.reboot

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.reactivex.exceptions.CompositeException
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.util.AdbController
import eu.chainfire.libsuperuser.Shell
import timber.log.Timber

interface RebootManager {
  fun schedule(config: RebootConfig)
  fun getSessionInfo(): RebootSessionInfo?
  fun cancel()
  fun reboot()
  fun resumeSession()

  @JsonClass(generateAdapter = true)
  data class RebootConfig(

      @Json(name = "times")
      val times: Int = 1,

      @Json(name = "delay")
      val delay: Long = 15

  )

  @JsonClass(generateAdapter = true)
  data class RebootSessionInfo(

      @Json(name = "config")
      val config: RebootConfig,

      @Json(name = "rebootedTimes")
      val rebootedTimes: Int,

      @Json(name = "status")
      val status: Status,

      @Json(name = "startTime")
      val startTime: Long

  ) {
    enum class Status {
      ACTIVE, INACTIVE
    }

    fun toBuilder(): Builder = Builder(config, rebootedTimes, status, startTime)

    class Builder(var config: RebootConfig, var rebootedTimes: Int, var status: Status,
        var startTime: Long) {
      fun build() = RebootSessionInfo(config, rebootedTimes, status, startTime)
    }
  }

  class RebootManagerImpl(val context: Context) : RebootManager {
    /**
     * Session state lives under one key in the "reboot" preferences file, so it survives the
     * reboots it drives.
     */
    private val prefs = context.getSharedPreferences("reboot", Context.MODE_PRIVATE)
    private val powerManager by lazy {
      context.getSystemService(Context.POWER_SERVICE) as PowerManager
    }
    private val moshi by lazy {
      (context.applicationContext as App).moshi
    }

    @SuppressLint("ApplySharedPref")
    override fun schedule(config: RebootConfig) {
      // Both checks run before anything is saved, so a rejected config leaves the stored session
      // unchanged.
      if (config.times <= 0) throw IllegalArgumentException("times is \u00d7")
      if (config.delay < 0) throw IllegalArgumentException("delay is ${config.delay}")
      // A new session replaces any earlier one, with the counter at 0.
      saveSessionInfo(RebootSessionInfo(config, 0, RebootSessionInfo.Status.ACTIVE, System.currentTimeMillis()))
      // do reboot
      try {
        reboot()
      } catch (e: Exception) {
        // A failed reboot is only printed, and the session stays saved as ACTIVE.
        e.printStackTrace()
      }
    }

    override fun getSessionInfo(): RebootSessionInfo? {
      val infoJson = prefs.getString(KEY_SESSION_INFO, "")
      // Parse failures reach the caller: resumeSession catches them, but cancel does not.
      return moshi.adapter(RebootSessionInfo::class.java).fromJson(infoJson)
    }

    @SuppressLint("ApplySharedPref")
    fun saveSessionInfo(sessionInfo: RebootSessionInfo) {
      val infoJson = moshi.adapter(RebootSessionInfo::class.java).toJson(sessionInfo)
      // commit writes synchronously, unlike apply, so the session is stored before a reboot that
      // may follow at once.
      prefs.edit().putString(KEY_SESSION_INFO, infoJson).commit()
    }

    @SuppressLint("ApplySharedPref")
    override fun cancel() {
      val sessionInfo = getSessionInfo()
      if (sessionInfo != null) {
        // The other fields are copied unchanged, so rebootedTimes and startTime are kept.
        val builder = sessionInfo.toBuilder()
        builder.status = RebootSessionInfo.Status.INACTIVE
        saveSessionInfo(builder.build())
      }
    }

    override fun reboot() {
      // Every route is tried in order even when an earlier one returned, and the failures are
      // gathered here.
      val exceptions = mutableListOf<Exception>()
      // Innohi devices reboot through a vendor broadcast
      if (Build.BRAND == "Innohi") {
        context.sendBroadcast(Intent("android.com.ynh.reboot"))
      } else {
        try {
          powerManager.reboot(null)
        } catch (e: Exception) {
          exceptions.add(e)
        }
        try {
          context.startActivity(Intent("android.intent.action.REBOOT")
              .apply {
                putExtra("android.intent.extra.KEY_CONFIRM", false)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
              })
        } catch (e: Exception) {
          exceptions.add(e)
        }
        try {
          Shell.SU.run("reboot")
        } catch (e: Exception) {
          exceptions.add(e)
        }
        // ADB shell
        try {
          AdbController.runWithAdbServer {
            execute("reboot")
          }
        } catch (e: Exception) {
          exceptions.add(e)
        }
        // Throw every collected exception at once
        if (exceptions.size == 4) {
          throw CompositeException(exceptions)
        }
      }
    }

    @SuppressLint("ApplySharedPref")
    override fun resumeSession() {
      // If the stored session cannot be read, this boot is ignored rather than crashing the
      // receiver.
      val sessionInfo: RebootSessionInfo? = try {
        getSessionInfo()
      } catch (e: Exception) {
        e.printStackTrace()
        return
      }
      if (sessionInfo != null && sessionInfo.status == RebootSessionInfo.Status.ACTIVE) {
        Timber.d("times = ${sessionInfo.config.times}")
        Timber.d("delay = ${sessionInfo.config.delay}")
        Timber.d("rebooted = ${sessionInfo.rebootedTimes}")
        // Example: with times = 3, boots see 0, 1 and 2 and store 1, 2 and 3. At 3 the activity is
        // no longer started.
        if (sessionInfo.rebootedTimes < sessionInfo.config.times) {
          val builder = sessionInfo.toBuilder()
          builder.rebootedTimes = sessionInfo.rebootedTimes + 1
          saveSessionInfo(builder.build())
          // The raised count is saved before the activity starts.
          context.startActivity(
              Intent(context, RebootingActivity::class.java)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          )
        }
      }
    }
  }

  companion object {
    private const val KEY_SESSION_INFO = "session_info"
  }
}
