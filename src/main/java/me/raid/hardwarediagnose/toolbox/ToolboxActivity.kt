/*
 * Shows the toolbox layout with an up arrow in its toolbar, and the up arrow works like the back
 * button. Tapping the usb_disk_prepare view starts UsbDiskPrepareActivity.
 */
package me.raid.hardwarediagnose.toolbox

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import kotlinx.android.synthetic.main.activity_toolbox.*
import me.raid.hardwarediagnose.toolbox.usb.UsbDiskPrepareActivity
import me.raid.hardwarediagnose.R

class ToolboxActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbox)
        // The toolbar is installed before supportActionBar is read, so the calls below and the
        // title set in setupViews apply to this toolbar.
        setSupportActionBar(tool_bar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        setupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // android.R.id.home is the id of the up arrow. Returning true marks the tap as
            // handled.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setupViews() {
        supportActionBar?.title = "工具箱"

        // The explicit ActivityName@this is needed because a bare this inside the lambda would not
        // name the Activity.
        usb_disk_prepare.setOnClickListener {
            startActivity(Intent(this@ToolboxActivity, UsbDiskPrepareActivity::class.java))
        }
    }


}
