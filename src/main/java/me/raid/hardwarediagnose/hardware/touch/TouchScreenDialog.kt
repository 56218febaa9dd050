/*
 * Fullscreen dialog with the system UI hidden, holding a FabricView the user draws on to exercise
 * the touch screen. Each new finger down clears the canvas, so only the strokes of the current
 * gesture stay visible.
 */
package me.raid.hardwarediagnose.hardware.touch

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import com.agsw.FabricView.FabricView
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.WindowUiHelper

class TouchScreenDialog(context: Context) : Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_touch_screen_diagnose)
        WindowUiHelper.hideSystemUi(window)

        findViewById<FabricView>(R.id.fabric)
                .apply {
                    setSize(1f)
                    setColor(Color.BLUE)

                }

        findViewById<FabricView>(R.id.fabric).setOnTouchListener { _, event ->
            val action = event?.actionMasked
            if (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_POINTER_DOWN) {
                findViewById<FabricView>(R.id.fabric).cleanPage()
            }

            // Returning false lets the FabricView's own touch handling still receive the event and
            // draw the stroke.
            return@setOnTouchListener false
        }
    }
}
