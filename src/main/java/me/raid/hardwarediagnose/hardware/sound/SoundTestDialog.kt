/*
 * A top-aligned dialog that plays the default alarm ringtone while it is shown and lets the user
 * set that ringtone's stream volume with a seek bar. The bar works in percent of the stream's
 * maximum volume. User moves are turned into a volume level and applied at once, and when a drag
 * ends, the bar is set again from the real level. dismiss stops the tone if it is still playing.
 */
package me.raid.hardwarediagnose.hardware.sound

import android.app.Dialog
import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Bundle
import android.view.Gravity
import android.widget.SeekBar
import me.raid.hardwarediagnose.R

class SoundTestDialog(context: Context) : Dialog(context, android.R.style.Theme_Holo_Light) {

    private val ringtone by lazy {
        RingtoneManager
            .getRingtone(
                context.applicationContext,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            )
    }

    private val maxVolume by lazy { audioManager.getStreamMaxVolume(ringtone.streamType) }

    /**
     * This is assigned in onCreate, so maxVolume and the volume helpers can only be used after
     * that point.
     */
    private lateinit var audioManager: AudioManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        setContentView(R.layout.dialog_sound_diagnose)
        window.setGravity(Gravity.TOP)
        syncSeekBar()
        (findViewById(R.id.sb_volume) as SeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags change the volume; a progress value set from code reports
                // fromUser as false.
                if (fromUser) {
                    setVolume(volumeForPercent(progress))
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Setting the bar again shows the level that was actually applied, and integer
                // rounding can make it lower than the dragged percent.
                syncSeekBar()
            }
        })
    }

    private fun syncSeekBar() {
        (findViewById(R.id.sb_volume) as SeekBar).progress =
            percentOfVolume(getCurrentVolume())
    }

    override fun show() {
        super.show()
        ringtone.play()
    }

    override fun dismiss() {
        super.dismiss()
        if (ringtone.isPlaying) {
            ringtone.stop()
        }
    }

    private fun volumeForPercent(percent: Int): Int {
        // Integer division rounds down: with maxVolume 7, 50 percent gives 350 / 100 = 3.
        return (maxVolume * percent / 100)
    }

    private fun setVolume(v: Int) {
        audioManager.setStreamVolume(ringtone.streamType, v, 0)
    }

    private fun getCurrentVolume(): Int {
        return audioManager.getStreamVolume(ringtone.streamType)
    }

    private fun percentOfVolume(v: Int): Int {
        // This also rounds down: level 3 of 7 gives 300 / 7 = 42, so a drag to 50 settles back at
        // 42.
        return (v * 100 / maxVolume)
    }
}
