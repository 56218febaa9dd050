/*
 * Makes a window full-screen by setting decor view flags that hide the status and navigation bars
 * while keeping the content laid out behind them.
 */
package me.raid.hardwarediagnose.util

import android.os.Build
import android.view.View
import android.view.Window

object WindowUiHelper {
  fun hideSystemUi(window: Window) {
    // From KitKat on, immersive sticky mode is added, so bars swiped back into view hide again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      window.decorView.apply {
        systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      }
    } else {
      window.decorView.apply {
        systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
      }
    }
  }
}
