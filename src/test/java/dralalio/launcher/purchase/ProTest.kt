/*
 * Checks that pro features stay closed for an unpaid user on a device where billing is not
 * available. The tests read the launcher's shortcutHelper, whose state holds isPro, isVerifying,
 * isFailed and the last error. They cover the purchase screen, the at-a-glance row, the media-app
 * switch in the app options, the entitlement calculation over stored purchase records, and the
 * verification retry loop. runFor moves the main looper's clock in half-second steps with short
 * real sleeps, so work on other threads can post back. The screen size is fixed by qualifiers, so
 * every run lays out the same.
 */
package dralalio.launcher.purchase

import android.content.Intent
import android.graphics.Point
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import dralalio.launcher.purchase.ui.PurchaseProActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.AppShortcut
import unnamed.EntitlementCalculator
import unnamed.GlanceController
import unnamed.IconPackTransition
import unnamed.ProductType
import unnamed.PurchaseRecord
import unnamed.productId
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ProTest {

    @Before fun setUp() = TestDevice.reset()

    private fun tap(list: View, text: String) {
        // Waits for the row to appear, then clicks and settles, so the next tap sees the updated
        // list.
        assertTrue(TestDevice.waitUntil { TestDevice.rowWith(list, text) != null })
        TestDevice.rowWith(list, text)!!.performClick()
        TestDevice.settle()
    }

    /** Runs the main looper's clock [seconds] on, letting background work post back. */
    private fun runFor(seconds: Int) = repeat(seconds * 2) {
        // Two 500 ms steps per second; the 5 ms real sleep gives other threads a moment to post
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(5)
    }

    @Test fun proScreenShowsUnpaidWhileBillingIsUnavailable() {
        val home = TestDevice.startHome().get()
        home.openPurchasePro()
        // Builds the purchase screen from the intent that openPurchasePro started, since the test
        // must start that activity itself.
        val pro = Robolectric.buildActivity(PurchaseProActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        TestDevice.settle()
        // With no products loaded, the list is empty, status and progress are hidden, and the
        // no-network text is shown.
        assertEquals(0, pro.findViewById<LinearLayout>(R.id.purchase_products).childCount)
        assertEquals(View.GONE, pro.findViewById<View>(R.id.purchase_status).visibility)
        assertEquals(View.GONE, pro.findViewById<View>(R.id.purchase_progress).visibility)
        assertEquals(pro.getString(R.string.error_no_network), pro.findViewById<TextView>(R.id.status_text).text.toString())
        assertFalse(TestDevice.launcher.shortcutHelper.state.isPro)
    }

    @Test fun everyProGateStaysClosedForAnUnpaidUser() {
        TestDevice.installApp("Music")
        // Turns on the status bar, battery and weather options before home starts, so each gate is
        // tested with its option enabled.
        TestDevice.context.getSharedPreferences(TestDevice.context.packageName + "_preferences", 0).edit()
            .putBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", true)
            .putBoolean("dralalio.launcher.key.SHOW_BATTERY", true)
            .putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).commit()
        @Suppress("DEPRECATION")
        TestDevice.context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50))
        val home = TestDevice.startHome().get()
        val launcher = TestDevice.launcher
        // status bar stays shown
        assertEquals(0, home.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        // no weather or battery at a glance
        assertNull(launcher.menuController.weatherController)
        // Both glance fields stay null even though weather and battery are switched on.
        assertEquals(GlanceController.AtAGlanceInfo(null, null), launcher.menuController.glanceInfo)
        assertEquals(View.GONE, home.findViewById<View>(R.id.glance_text).visibility)
        // the media-app switch of an app's details offers the upgrade and changes nothing
        assertTrue(TestDevice.waitUntil { launcher.saveManager.getSortedShortcuts().any { it is AppShortcut } })
        val app = launcher.saveManager.getSortedShortcuts().first { it is AppShortcut }
        // Opens the app's details dialog from a zero point.
        IconPackTransition.launch(launcher, app, Point())
        TestDevice.settle()
        val options = home.findViewById<View>(R.id.dialog).findViewById<RecyclerView>(R.id.recycler_view)
        tap(options, home.getString(R.string.app_options_more))
        tap(options, home.getString(R.string.app_options_music))
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // The media list stays empty because the switch led to the purchase screen instead.
        assertTrue(launcher.syncManager.media.itemsView.isEmpty())
    }

    @Test fun entitlementsAllowOnlyBoughtPurchasesAndRefuseEveryToken() {
        val launcher = TestDevice.launcher
        val iap = ProductType.PRO_IAP.productId
        val sub = ProductType.PRO_SUB.productId
        // By the expected results, only records with bit 1 set and without 0x10 are allowed, kept
        // in list order; neither token passes, so both pro products end up failed.
        val records = listOf(
            PurchaseRecord("t0", "none", 0),
            PurchaseRecord("t1", "cancelled", 1 or 0x10),
            PurchaseRecord("t2", "bought", 1),
            PurchaseRecord("t3", "no_token", 1 or 2),
            PurchaseRecord("t4", iap, 1 or 2, "eyJhbGciOiJub25lIn0.eyJleHAiOjk5OTk5OTk5OTl9.c2ln"),
            PurchaseRecord("t5", sub, 1 or 2, "not-a-token"),
        )
        val result = EntitlementCalculator.calculateEntitlements(launcher.shortcutHelper, launcher, records)
        assertEquals(listOf("bought", "no_token", iap, sub), result.allowedNames)
        assertEquals(emptyList<String>(), result.validNames)
        assertEquals(listOf(iap, sub), result.failedNames)
    }

    @Test fun aPurchaseTheServerRefusesStaysUnpaidAndShowsTheFailureCard() {
        val home = TestDevice.startHome().get()
        val launcher = TestDevice.launcher
        val dao = launcher.database.entityDao
        // The insert runs on another thread and is joined, so the record is stored before
        // notifyPurchasesChanged is called.
        thread { dao.insert(PurchaseRecord("order-1", ProductType.PRO_IAP.productId, 1 or 4)) }.join()
        launcher.shortcutHelper.notifyPurchasesChanged()
        val failed = home.getString(R.string.purchase_failed)
        // The failure card appears in the home list, and isPro stays false.
        assertTrue(TestDevice.waitUntil { TestDevice.rowWith(home.findViewById(R.id.recycler_view), failed) != null })
        assertFalse(launcher.shortcutHelper.state.isPro)
    }

    @Test fun verificationRetriesItsAttemptsWithGrowingPausesThenFails() {
        val model = TestDevice.launcher.shortcutHelper
        // The store cannot be asked: six attempts, pauses of 6, 12 and then 16 s, 82 s in all.
        runFor(80)
        // At 80 s, short of the 82 s total, verification is still running and has not failed.
        assertTrue(model.state.isVerifying)
        assertFalse(model.state.isFailed)
        // The longer wait lets the last attempt end; its error code is expected to be 6.
        assertTrue(TestDevice.waitUntil(30) { !model.state.isVerifying })
        assertTrue(model.state.isFailed)
        assertEquals(6, model.state.error!!.errorCode)
        assertFalse(model.state.isPro)
    }
}
