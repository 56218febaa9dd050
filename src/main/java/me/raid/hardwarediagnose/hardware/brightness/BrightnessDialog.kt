/*
 * Shows a dialog pinned to the top of its window whose seek bar sets that window's brightness
 * while the user drags it. Progress and brightness convert at 100 steps per 1.0. The bar is set
 * back from the window's value when the dialog is created and when a drag ends.
 */
package me.raid.hardwarediagnose.hardware.brightness

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatDialog
import android.view.Gravity
import android.widget.SeekBar
import me.raid.hardwarediagnose.R.id.sb_brightness
import me.raid.hardwarediagnose.R

class BrightnessDialog(context: Context) : AppCompatDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_brightness_diagnose)
        window.setGravity(Gravity.TOP)
        // Throws if the layout has no sb_brightness.
        val seekBar = findViewById<SeekBar>(sb_brightness)!!
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags apply, so the bar moved by setProgressFromBrightness does not
                // feed back into the window.
                if (fromUser) {
                    applyBrightness(progress.toBrightness())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Re-syncs the bar with the brightness the window now holds.
                setProgressFromBrightness()
            }
        })
        // Starts the bar at the current window brightness; a negative value such as -1 gives
        // progress -100.
        setProgressFromBrightness()
    }

    private fun setProgressFromBrightness() {
        val seekBar = findViewById<SeekBar>(sb_brightness)!!
        seekBar.progress = getScreenBrightness().toProgress()
    }

    private fun applyBrightness(screenBrightness: Float) {
        val layoutParams = window.attributes
        layoutParams.screenBrightness = screenBrightness
        // Assigning the attributes back is what lets the window apply the change.
        window.attributes = layoutParams
    }

    private fun getScreenBrightness(): Float = window.attributes.screenBrightness

    /**
     * Progress 55 gives 0.55.
     */
    private fun Int.toBrightness(): Float = this.toFloat() / 100

    /**
     * Rounds to the nearest step, e.g. 0.29 (a little under it as a Float) gives 29.
     */
    private fun Float.toProgress(): Int = Math.round(this * 100)
}
