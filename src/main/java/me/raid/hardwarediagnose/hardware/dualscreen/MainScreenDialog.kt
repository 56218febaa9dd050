/*
 * Full-screen dialog on the default display that owns a SubScreenPresentation for the given
 * display and shows and dismisses it along with itself. If the sysfs gpio88 data file exists, the
 * two screen-control buttons get listeners that run chmod on that file and then write 1 or 0 to
 * it; otherwise both buttons are hidden.
 */
package me.raid.hardwarediagnose.hardware.dualscreen

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.io.File
import me.raid.hardwarediagnose.R

class MainScreenDialog(context: Context, private val display: Display) : Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen) {

    /**
     * Set in onCreate, which Dialog.show() runs on the first show. Calling dismiss() before any
     * show() would find it uninitialized.
     */
    lateinit var subScreenDialog: SubScreenPresentation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_main_screen)
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Appends the main display's description under the layout's text.
        findViewById<TextView>(R.id.tv).append("\n${windowManager.defaultDisplay}")
        val file = File("/sys/class/gpio/gpio88/data")
        if (file.exists()) {
            findViewById<Button>(R.id.btn_screen_control_on).setOnClickListener(GpioOnClickListener("chmod 777 /sys/class/gpio/gpio88/data"))
            findViewById<Button>(R.id.btn_screen_control_off).setOnClickListener(GpioOffClickListener("chmod 777 /sys/class/gpio/gpio88/data"))
        } else {
            findViewById<Button>(R.id.btn_screen_control_on).visibility = View.GONE
            findViewById<Button>(R.id.btn_screen_control_off).visibility = View.GONE
        }
        subScreenDialog = SubScreenPresentation(context, display)
    }


    override fun show() {
        super.show()
        // Called after super.show(), so onCreate has already created the presentation.
        subScreenDialog.show()
    }

    override fun dismiss() {
        super.dismiss()
        subScreenDialog.dismiss()
    }

}
