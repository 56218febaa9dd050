/*
 * Full-screen presentation on the second display that labels itself with that display's
 * description, so the user can judge whether the second screen works.
 */
package me.raid.hardwarediagnose.hardware.dualscreen

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.widget.TextView
import me.raid.hardwarediagnose.R

class SubScreenPresentation(context: Context, display: Display) : Presentation(context, display, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sub_screen)
        // display here is the Presentation's own display, the one passed to the constructor.
        findViewById<TextView>(R.id.tv).append("\n${display}")
    }

}
