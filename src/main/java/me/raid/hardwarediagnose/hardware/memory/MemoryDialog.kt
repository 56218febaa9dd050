/*
 * Shows the memory check layout in a dialog pinned to the top of the screen, with a fixed toolbar
 * title.
 */
package me.raid.hardwarediagnose.hardware.memory

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatDialog
import android.view.Gravity
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.widget.ToolbarLayout

class MemoryDialog(context: Context) : AppCompatDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_memory_diagnose)
        window!!.setGravity(Gravity.TOP)
        setupTitle()
    }

    private fun setupTitle() {
        toolbarLayout.toolbar.title = "内存检测"
    }

    /**
     * Built on first access, which must come after setContentView so R.id.bar can be found;
     * setupTitle is the first use.
     */
    val toolbarLayout by lazy { ToolbarLayout(findViewById(R.id.bar)) }
}
