package dralalio.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.stubs.weather.WeatherServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the launcher the way Android does, with Robolectric as the device: a few apps are
 * installed, the HOME intent is resolved through the manifest, the activity it names runs through
 * its lifecycle with the stand-ins from stubs/ running, and what the screen shows is saved as
 * app/target/start/home.png with its visible views in home.txt; a swipe up on the large button then
 * shows the all-apps list, saved as apps.png and apps.txt.
 *
 * Run: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {

    @Test
    fun start() {
        // The property is set before the activity is built, so anything that reads it during
        // start-up sees this server's address.
        val weather = WeatherServer.start(0)
        System.setProperty("dralalio.launcher.weatherServer", weather.address())
        try {
            val context = RuntimeEnvironment.getApplication()
            listOf("Calculator", "Calendar", "Camera", "Clock", "Maps", "Music", "Notes").forEach { TestDevice.installApp(it) }

            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val target = context.packageManager.resolveActivity(home, 0)!!.activityInfo
            val activity = Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity::class.java), home)
                .setup().get()
            // The first check of installed apps runs in the background.
            TestDevice.waitUntil { TestDevice.launcher.syncManager.itemInfos.appItems.size >= 7 }
            // Runs another 3 s of looper clock so posted layout and animations finish before the
            // picture is taken.
            settle()
            // Relative to the working directory; under Maven that is the module, which gives
            // app/target/start.
            val out = File("target/start").apply { mkdirs() }
            save(activity, File(out, "home"))

            // The user swipes up on the large button: the all-apps list.
            swipeUp(activity.findViewById(R.id.large_fab))
            settle()
            save(activity, File(out, "apps"))
        } finally {
            // Stops the weather server even when a step throws, so it does not keep running into
            // later tests in the same JVM.
            weather.stop()
        }
    }

    /**
     * Advances only the main looper's clock and never sleeps, unlike TestDevice.settle, so
     * background threads get no real time here.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    /** The screen as the device shows it, over a plain wallpaper, and the list of visible views. */
    private fun save(activity: Activity, file: File) {
        val root = activity.window.decorView
        // Sized from the laid-out decor view; a zero width or height makes createBitmap throw, so
        // save runs only after setup and settle.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Painted first, under the views, so areas the launcher leaves transparent show this
        // colour rather than empty pixels.
        canvas.drawColor(WALLPAPER)
        root.draw(canvas)
        // PNG is lossless, so the quality value 100 is ignored.
        File(file.path + ".png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(file.path + ".txt").writeText(buildString { listViews(root, 0, this) })
    }

    /**
     * Coordinates are in the view's own space because the events go straight to the view. Five
     * moves of 80 px end 400 px above the centre, within 60 ms of event time.
     */
    private fun swipeUp(view: View) {
        val start = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0))
        for (step in 1..5) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10L, MotionEvent.ACTION_MOVE, x, y - step * 80f, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 60L, MotionEvent.ACTION_UP, x, y - 400f, 0))
    }

    private companion object {
        val WALLPAPER = Color.rgb(38, 50, 56)
    }

    private fun listViews(view: View, depth: Int, out: StringBuilder) {
        // Hidden, gone and zero-sized views are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE || view.width == 0 || view.height == 0) return
        // An id that no resource names, such as a generated one, makes getResourceEntryName throw.
        // The view is then listed without an id.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        out.append("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (id != null) out.append(" #").append(id)
        if (view is TextView && view.text.isNotEmpty()) out.append(" \"").append(view.text).append('"')
        out.append('\n')
        // Each level is indented two more spaces, with children in child order.
        if (view is ViewGroup) for (i in 0 until view.childCount) listViews(view.getChildAt(i), depth + 1, out)
    }
}
