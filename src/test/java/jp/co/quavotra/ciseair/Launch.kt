/*
 * Starts the app as a person would see it, without assertions. It launches MainActivity, waits
 * four seconds, prints the current page, lists the visible texts and writes the whole window as a
 * PNG.
 */
package jp.co.quavotra.ciseair

import android.graphics.Bitmap
import android.graphics.Canvas
import kotlinx.android.synthetic.main.activity_main.viewPager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, with Robolectric as its host: `mvn -q test -Dtest=Launch`, and
 * `-Ddevice=AA:BB:CC:DD:EE:FF` to start with that thermometer registered. Prints the page shown
 * and the texts on screen, and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        // An empty -Ddevice= is treated as no registered thermometer.
        val activity = launch(System.getProperty("device")?.ifEmpty { null })
        idle(4)
        // The page name comes from PageNumber's order, indexed by the pager's current item.
        println("Page: " + MainActivity.PageNumber.values()[activity.viewPager.currentItem])
        shownTexts(activity.window.decorView).forEach { println("  $it") }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved as target/screen.png")
    }
}
