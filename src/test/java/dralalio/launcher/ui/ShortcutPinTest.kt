/*
 * Tests shortcuts that an app hands to the launcher. Three cases are covered: a pin request
 * accepted from a shortcut-configuration result, a legacy shortcut saved to the cache and listed,
 * and a dynamic shortcut read back after a reset and opened in its details dialog. createShortcut
 * installs a Contacts app and builds a LegacyShortcutItem for its Shortcut activity. It has the
 * launcher's tasks start ACTION_CREATE_SHORTCUT for a result, then feeds back the given intent as
 * the app's answer. Pin requests are built through reflection around a binder stub that records
 * each accept.
 */
package dralalio.launcher.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.net.Uri
import android.os.Bundle
import android.os.Process
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import dralalio.launcher.TestDevice.rowWith
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import unnamed.LegacyShortcutItem

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShortcutPinTest {

    @Before fun setUp() = TestDevice.reset()

    /** Starts the app's shortcut configuration from the launcher; the app answers with [data]. */
    private fun createShortcut(home: HomeActivity, data: Intent) {
        val app = TestDevice.installApp("Contacts")
        val item = LegacyShortcutItem(TestDevice.launcher, ComponentName(app.packageName, "${app.packageName}.Shortcut"),
            Process.myUserHandle(), "Contact", null, 1)
        TestDevice.launcher.tasks.startCreateShortcut(home, item)
        // The launcher must have started the app's configuration for a result, which is read back
        // here.
        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.intent.action)
        // RESULT_OK with [data] is the answer the launcher reads to tell a pin request from a
        // legacy shortcut.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, data)
        TestDevice.settle()
    }

    @Test fun pinRequestAccepted() {
        val home = TestDevice.startHome().get()
        val accepted = ArrayList<Bundle?>()
        val inner = object : IPinItemRequest.Stub() {
            override fun isValid() = true
            // Records the options of every accept call, so the test can count how often the
            // launcher accepted.
            override fun accept(options: Bundle?) = accepted.add(options)
            override fun getShortcutInfo() = null
            override fun getAppWidgetProviderInfo() = null
            override fun getExtras() = null
        }
        // The constructor is called through reflection, wrapping the stub with the shortcut
        // request type.
        val request = ReflectionHelpers.callConstructor(LauncherApps.PinItemRequest::class.java,
            ClassParameter.from(IPinItemRequest::class.java, inner),
            ClassParameter.from(Int::class.javaPrimitiveType!!, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT))
        createShortcut(home, Intent().putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request))
        // Exactly one accept: the launcher took the request once.
        assertEquals(1, accepted.size)
    }

    /** An app that answers with a legacy shortcut (no pin request) gets it saved and listed. */
    @Test fun legacyShortcutSavedAndListed() {
        val home = TestDevice.startHome().get()
        // No pin request extra is present, so the legacy shortcut intent and name are what the
        // launcher gets.
        createShortcut(home, Intent()
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")))
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Mum"))
        // Saving happens later, so the test waits for the dynamic shortcuts to be filled.
        TestDevice.waitUntil { TestDevice.launcher.saveManager.copyDynamicShortcuts().isNotEmpty() }
        // The cache holds exactly one entry, titled from EXTRA_SHORTCUT_NAME.
        assertEquals(listOf("Call Mum"), TestDevice.launcher.database.cacheDao.getEntries().map { it.title })
        TestDevice.launcher.lifecycleHelper.onSwipeUp()
        TestDevice.settle()
        assertNotNull(rowWith(home.findViewById<RecyclerView>(R.id.recycler_view), "Call Mum"))
        assertTrue(TestDevice.launcher.saveManager.getSortedShortcuts().any { it.label == "Call Mum" })
    }

    /** An app's dynamic shortcut is listed; its details show the app's options, the held-back ones behind "more". */
    @Test fun dynamicShortcutDetailsExpandToTheHeldBackOptions() {
        val app = TestDevice.installApp("Contacts")
        val shortcut = ShortcutInfo.Builder(TestDevice.context.createPackageContext(app.packageName, 0), "mum")
            .setShortLabel("Text Mum").setActivity(app).setIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("sms:123"))).build()
        // addFlags is reached through reflection to mark the shortcut dynamic before it is added
        // to LauncherApps.
        ReflectionHelpers.callInstanceMethod<Unit>(shortcut, "addFlags",
            ClassParameter.from(Int::class.javaPrimitiveType!!, ShortcutInfo.FLAG_DYNAMIC))
        shadowOf(TestDevice.context.getSystemService(LauncherApps::class.java)).addDynamicShortcut(shortcut)
        // home coming back once the apps are known stores the shortcuts; the next process lists them
        TestDevice.startHome().pause().resume()
        // The cache filling up shows the shortcuts were stored while home resumed.
        assertTrue(TestDevice.waitUntil { TestDevice.launcher.database.cacheDao.getEntries().isNotEmpty() })
        // reset() stands for the next process, so the shortcut must now come from what was stored.
        TestDevice.reset()
        val home = TestDevice.startHome().get()
        assertTrue(TestDevice.launcher.saveManager.getSortedShortcuts().any { it.label == "Text Mum" })
        TestDevice.launcher.lifecycleHelper.onSwipeUp()
        TestDevice.settle()
        val details = home.details("Text Mum")
        // The held-back options appear only after tapping "more", and edit icon or name is one of
        // them.
        rowWith(details, home.getString(R.string.app_options_more))!!.performClick()
        TestDevice.settle()
        assertNotNull(rowWith(details, home.getString(R.string.app_options_edit_icon_or_name)))
    }
}
