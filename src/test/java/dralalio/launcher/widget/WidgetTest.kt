package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import dralalio.launcher.TestDevice.rowWith
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.shownTexts
import dralalio.launcher.ui.topDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import unnamed.DetailsDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {

    @Before fun setUp() = TestDevice.reset()

    private val pkg = "com.example.weather"
    /**
     * JUnit makes a new instance for each test, so ids start again from 1 in each one.
     */
    private var lastId = 0
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(TestDevice.context))
    /**
     * A copy of the stored widgets at the time of reading.
     */
    private val storedWidgets get() = TestDevice.launcher.database.saveDao.getWidgets().toList()

    /** A widget provider [name] of the installed app [app], as the system lists it for home screens. */
    private fun provider(app: String = "Weather", pkg: String = this.pkg, name: String = "Forecast") = AppWidgetProviderInfo().apply {
        // The app is installed first so its application info can be looked up.
        TestDevice.installApp(app, pkg)
        provider = ComponentName(pkg, "$pkg.$name")
        providerInfo = ActivityInfo().apply {
            packageName = pkg
            this.name = "$pkg.$name"
            nonLocalizedLabel = name
            applicationInfo = TestDevice.context.packageManager.getApplicationInfo(pkg, 0)
        }
        minHeight = 120
        widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN
    }.also {
        // the shadow binds ids from the first list and lists providers per profile from the second
        widgets.addInstalledProvider(it)
        widgets.addInstalledProvidersForProfile(Process.myUserHandle(), it)
    }

    /** [ask] asks to place the provider's widget; the system asks the user, who answers [result]. */
    private fun bind(home: HomeActivity, info: AppWidgetProviderInfo, result: Int = Activity.RESULT_OK,
                     ask: () -> Unit = { TestDevice.launcher.widgetHost.bindWidget(home, info) }): Int {
        // the system gives out widget ids from 1 on
        shadowOf(ReflectionHelpers.getField<AppWidgetHost>(TestDevice.launcher.widgetHost, "appWidgetHost")).setAppWidgetIdToAllocate(++lastId)
        ask()
        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, request.intent.action)
        // The id the launcher asked to bind, 0 if the request carries none.
        val id = request.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        // Only an accepted bind is bound in the manager; a refused one leaves the id unbound.
        if (result == Activity.RESULT_OK) widgets.bindAppWidgetId(id, info.provider)
        shadowOf(home).receiveResult(request.intent, result, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        TestDevice.settle()
        return id
    }

    /**
     * Every host view under v, searched depth-first.
     */
    private fun hostViews(v: View): List<AppWidgetHostView> = when (v) {
        is AppWidgetHostView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { hostViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** A touch through the window on the middle of [view], held for [ms] while it moves by [dy]. */
    private fun touch(home: HomeActivity, view: View, ms: Long, dy: Float = 0f) {
        // Window coordinates, because the events go through the decor view.
        val at = IntArray(2).also(view::getLocationInWindow)
        val start = SystemClock.uptimeMillis()
        // All events share the start time as their down time, so they form one gesture.
        fun send(action: Int, y: Float) = home.window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, at[0] + view.width / 2f, at[1] + view.height / 2f + y, 0))
        send(MotionEvent.ACTION_DOWN, 0f)
        for (step in 1..3) {
            // The hold is idled in three steps: 800 ms gives three 266 ms steps, 798 ms in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 3))
            // The move goes in thirds: dy -400 gives -133.3, -266.7 and then -400.
            if (dy != 0f) send(MotionEvent.ACTION_MOVE, dy * step / 3)
        }
        send(MotionEvent.ACTION_UP, dy)
        TestDevice.settle()
    }

    /** Opens the widget's details by a long press, taps the option [text] and returns the details. */
    private fun option(home: HomeActivity, text: Int): DetailsDialog {
        // single() fails unless exactly one widget is shown.
        touch(home, hostViews(home.findViewById(R.id.recycler_view)).single(), 800)
        // The cast fails if the long press opened anything but the details.
        val details = home.currentScreen as DetailsDialog
        rowWith(home.topDialog(), TestDevice.context.getText(text))!!.performClick()
        TestDevice.settle()
        return details
    }

    @Test fun widgetPlacedReplacedResizedAndRemoved() {
        val info = provider()
        val clock = listOf("Alarm", "World time").map { provider("Clock", "com.example.clock", it) }
        // the long press is only taken while the window has focus
        val home = TestDevice.startHome().windowFocusChanged(true).get()
        val host = TestDevice.launcher.widgetHost
        val first = bind(home, info)
        assertEquals(first, host.currentWidget!!.widgetId)
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf(first), hostViews(list).map { it.appWidgetId })
        // a tap, or a scroll that starts on the widget, opens nothing
        for ((ms, dy) in listOf(100L to 0f, 150L to -400f)) {
            touch(home, hostViews(list).single(), ms, dy)
            assertNull(home.currentScreen)
        }

        // replace: the picker lists each app that offers widgets with its providers
        option(home, R.string.app_options_widget_replace)
        assertTrue(TestDevice.waitUntil { rowWith(list, "Forecast") != null })
        assertEquals(listOf("Weather", "Forecast"), shownTexts(rowWith(list, "Forecast")!!))
        // an app with two providers shows both on its row
        val row = rowWith(list, "Clock")!!
        assertEquals(setOf("Alarm", "World time"), shownTexts(row)[1].split(", ").toSet())
        // the app has two providers: the user is asked which one
        val id = bind(home, clock[1]) {
            row.performClick()
            TestDevice.settle()
            val ask = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            ask.clickOnItem(ask.items.indexOf("World time"))
        }
        assertEquals(id, host.currentWidget!!.widgetId)
        // Replacing keeps only the new widget stored.
        assertEquals(listOf(id), storedWidgets.map { it.id })
        assertEquals(listOf(id), hostViews(list).map { it.appWidgetId })

        // resize: the widget's handle is dragged down and let go
        val details = option(home, R.string.app_options_widget_resize)
        val handle = home.topDialog().findViewById<View>(R.id.resize_handle_widget)
        val before = host.currentWidget!!.height
        val y = handle.y + handle.height / 2f
        // The handle is dragged 200 px down and released.
        listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y + 200, MotionEvent.ACTION_UP to y + 200).forEach { (action, at) ->
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, at, 0))
        }
        // the padding handle, flung and grabbed again while it still moves, stays under the finger
        val padding = home.topDialog().findViewById<View>(R.id.resize_handle_padding)
        val top = padding.y
        listOf(MotionEvent.ACTION_DOWN to top, MotionEvent.ACTION_MOVE to top + 100, MotionEvent.ACTION_UP to top + 100)
            .forEachIndexed { i, (action, at) -> padding.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, 10f, at, 0)) }
        val grabbed = padding.y + 30
        // Grabbed at 100 ms while still moving and dragged 30 px down.
        listOf(MotionEvent.ACTION_DOWN to padding.y, MotionEvent.ACTION_MOVE to grabbed).forEach { (action, at) ->
            padding.dispatchTouchEvent(MotionEvent.obtain(0, 100, action, 10f, at, 0))
        }
        TestDevice.settle()
        // The grab stops the fling, so the handle stays where the finger left it.
        assertEquals(grabbed, padding.y)
        // the resize closes back to the details, which are closed too
        home.currentScreen!!.dismiss()
        details.dismiss()
        TestDevice.settle()
        val height = host.currentWidget!!.height
        assertTrue("$before -> $height", height > before)
        // The stored rank holds the widget's height.
        assertEquals(height, storedWidgets.single().rank)

        // remove
        option(home, R.string.app_options_widget_remove)
        assertNull(host.currentWidget)
        assertTrue(storedWidgets.isEmpty())
        assertTrue(hostViews(list).isEmpty())
    }

    /** A refused bind places nothing; a restore moves the widget to the ids the system gives it. */
    @Test fun refusedBindAndRestoredIds() {
        val info = provider()
        val home = TestDevice.startHome().get()
        val host = TestDevice.launcher.widgetHost
        // A refused bind skips bindAppWidgetId, so nothing is bound.
        bind(home, info, Activity.RESULT_CANCELED)
        assertNull(host.currentWidget)
        assertTrue(storedWidgets.isEmpty())

        // The refused bind used id 1, so this one gets 2.
        val id = bind(home, info)
        fun restored(hostId: Int) = TestDevice.context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED)
            .putExtra(AppWidgetManager.EXTRA_HOST_ID, hostId)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, intArrayOf(id))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id + 50)))
        // Host id 7 is not the launcher's, so the restore is ignored.
        restored(7)
        TestDevice.settle()
        assertEquals(id, host.currentWidget!!.widgetId)
        // With the launcher's host id, the old id moves to id + 50.
        restored(WidgetHost.HOST_ID)
        TestDevice.settle()
        assertEquals(id + 50, host.currentWidget!!.widgetId)
        assertEquals(listOf(id + 50), storedWidgets.map { it.id })
    }
}
