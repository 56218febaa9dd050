/*
 * Acts as a menu screen for the hardware stress tests, with an up arrow in the action bar that
 * goes back. Tapping the reboot row or the video row opens that test in its own activity. Tapping
 * the performance row shows PerformanceTestFragment through FragmentDialogs under the tag
 * "performance" instead of starting an activity.
 */
package me.raid.hardwarediagnose.stress

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import kotlinx.android.synthetic.main.activity_hardware_stress_test.*
import me.raid.hardwarediagnose.stress.reboot.RebootStressTestActivity
import me.raid.hardwarediagnose.stress.performance.PerformanceTestFragment
import me.raid.hardwarediagnose.stress.video.VideoPlaybackStressTestActivity
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.FragmentDialogs

class HardwareStressTestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hardware_stress_test)
        setSupportActionBar(bar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        setupClickListeners()
    }

    /**
     * The up arrow arrives as android.R.id.home and is handled as a back press; every other item,
     * or a null item, goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Each listener creates a new Intent or fragment on every tap, so repeated taps can open
     * several copies of a test.
     */
    private fun setupClickListeners() {
        layout_reboot.setOnClickListener {
            startActivity(Intent(this, RebootStressTestActivity::class.java))
        }
        layout_video.setOnClickListener {
            startActivity(Intent(this, VideoPlaybackStressTestActivity::class.java))
        }
        layout_performance.setOnClickListener {
            FragmentDialogs.showAsDialog(this, PerformanceTestFragment(), "performance")
        }
    }
}
