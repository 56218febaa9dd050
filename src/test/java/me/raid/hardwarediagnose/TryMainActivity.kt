package me.raid.hardwarediagnose

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: starts the app under Robolectric, its host, as a user would see it
 * (`mvn -B test -Dtest=TryMainActivity -Dbuild.type=user|internal`). It launches MainActivity for the build
 * type, prints the texts the screen shows and writes a PNG of it to target/try/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TryMainActivity {
    @Test
    fun launch() {
        // Falls back to the compiled build type when no build.type property is given.
        BuildConfig.BUILD_TYPE = System.getProperty("build.type") ?: BuildConfig.BUILD_TYPE
        // visible() attaches and lays out the window. Without it the decor view is 0×0 and
        // createBitmap throws.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val root = activity.window.decorView
        println("MainActivity (${BuildConfig.BUILD_TYPE}): ${activity.supportActionBar?.title ?: ""}")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // mkdirs creates target/try on the first run.
        val file = File("target/try/main-${BuildConfig.BUILD_TYPE}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // GONE and INVISIBLE views are skipped along with their children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
