package com.fast.easy.videodownloader

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.stub.WebServices
import com.fast.easy.videodownloader.ui.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command: runs the app as a phone would (the manifest's Application, the
 * launcher SplashActivity, its Start button, then MainActivity), prints what each screen shows and
 * saves a screenshot of each under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val media = File("target/start-media").apply { mkdirs() }
        File(media, "city-walk_720p.mp4").writeBytes(ByteArray(48 * 1024) { it.toByte() })
        File(media, "sea-waves_480p.mp4").writeBytes(ByteArray(24 * 1024) { (it / 7).toByte() })
        val services = WebServices(media)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show(splash, "splash")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        show(splash, "splash-start")
        splash.binding.splashStartButton.performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        show(main, "main")
        main.selectRequiredItem(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Volley answers on its own threads; the list shows once the main looper delivers it.
        repeat(50) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        show(main, "trending")
        services.close()
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Drawing ends a finished page scroll, as a phone's next frame would.
        root.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idle()
        val texts = mutableListOf<String>()
        var page = ""
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewPager) page = ", page ${view.currentItem} of ${view.adapter?.count}"
            // A pager keeps its other pages laid out beside the one shown.
            if (view is ViewGroup) for (i in 0 until view.childCount) {
                if (view !is ViewPager || view.getChildAt(i).left == view.scrollX) walk(view.getChildAt(i))
            }
        }
        walk(root)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${activity.javaClass.simpleName}$page: ${texts.joinToString(" | ")} (screenshot: $file)")
    }
}
