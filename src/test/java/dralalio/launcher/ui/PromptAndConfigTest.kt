/*
 * Tests the prompt cards on the home list and the remote config fetch that happens when the
 * launcher starts. cards() calls the primary state's getHsiList through reflection and reduces it
 * to the set of prompt types. card() and tap() find a card's row on the home list by its title.
 * The card tests push prompt types through the presenter's message dispatcher and compare which
 * types show before and after preferences change. The last test clears two FirebaseRemoteConfig
 * fields and checks that creating the launcher fetches.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.content.IntentFilter
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import unnamed.PromptCard
import unnamed.PromptType

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PromptAndConfigTest {

    @Before fun setUp() = TestDevice.reset()

    private val prefs get() = TestDevice.launcher.preferences
    /**
     * Getters, so each use reads state from the launcher rebuilt by reset(). requirePrimaryState
     * is only reached after home has started.
     */
    private val presenter get() = TestDevice.launcher.lifecycleHelper.requirePrimaryState()

    /** The kinds of prompt cards on the home list. */
    private fun cards() = ReflectionHelpers.callInstanceMethod<List<*>>(presenter, "getHsiList")
        .filterIsInstance<PromptCard>().map { it.promptType }.toSet()

    /** The card on the home screen titled [title], if shown. */
    private fun card(home: HomeActivity, title: String) = TestDevice.rowWith(home.findViewById(R.id.recycler_view), title)

    private fun tap(home: HomeActivity, title: String) {
        // Fails the test if the card never shows, instead of clicking on null.
        assertTrue(TestDevice.waitUntil { card(home, title) != null })
        card(home, title)!!.performClick()
    }

    @Test fun mostUsedCardButtonClearsItsPreferenceAndTheCardGoes() {
        val home = TestDevice.startHome().get()
        val title = home.getString(R.string.tutorial_recently_used)
        tap(home, title)
        TestDevice.settle()
        // The default of true makes a missing key fail; the tap must have stored false.
        assertFalse(prefs.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true))
        assertNull(card(home, title))
    }

    @Test fun defaultLauncherCardAsksForTheHomeRole() {
        val home = TestDevice.startHome().get()
        // Another launcher is made the default home.
        val other = TestDevice.installApp("Other Home")
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        val pm = TestDevice.context.packageManager
        // Registers a home filter for the other package's activity and makes it preferred, so this
        // launcher is no longer the default home.
        shadowOf(pm).addIntentFilterForActivity(other, filter)
        @Suppress("DEPRECATION")
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, arrayOf(other), other)
        // Starting the dispatcher after the change lets it check the default home with the other
        // launcher preferred.
        presenter.messageDispatcher.start()
        TestDevice.settle()
        // The title is the localized format string filled in with the untranslated app name.
        val title = home.getString(R.string.whichHomeApplicationNamed).format(home.getString(R.string.app_name_untranslated))
        tap(home, title)
        TestDevice.settle()
        // Drains every started activity so that any one of them can match the home request.
        val started = generateSequence { shadowOf(TestDevice.context).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_MAIN && it.hasCategory(Intent.CATEGORY_HOME) })
        // Still not the default home: the card stays.
        assertNotNull(card(home, title))
    }

    @Test fun promptCardsAreShownOnlyWhileWanted() {
        TestDevice.startHome()
        val types = listOf(PromptType.MEDIA_EXPLANATION, PromptType.CHANGELOG_SHORTCUTS, PromptType.NO_FREE_WEATHER,
            PromptType.ENTER_LOCATION, PromptType.LONG_PRESS)
        // These two types may show in either case, so they are removed before comparing.
        val always = setOf(PromptType.MOST_USED_EXPLANATION, PromptType.NEW_YEAR)
        // This launcher is the default home, so that card is not shown.
        assertFalse(PromptType.DEFAULT_LAUNCHER in cards())
        types.forEach(presenter.messageDispatcher::dispatch)
        assertEquals(setOf(PromptType.MEDIA_EXPLANATION, PromptType.CHANGELOG_SHORTCUTS, PromptType.ENTER_LOCATION,
            PromptType.LONG_PRESS), cards() - always)
        prefs.edit().putBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", false)
            .putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 157)
            .putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true)
            .putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", "Berlin").apply()
        types.forEach(presenter.messageDispatcher::dispatch)
        // With the media tutorial off, changelog version 157 stored, weather on and a location
        // named, the media, changelog and location cards go. NO_FREE_WEATHER appears and
        // LONG_PRESS stays.
        assertEquals(setOf(PromptType.NO_FREE_WEATHER, PromptType.LONG_PRESS), cards() - always)
    }

    @Test fun remoteConfigIsFetchedAndActivatedThroughItsStandIn() {
        val config = FirebaseRemoteConfig.getInstance()
        // A zero fetch time and no fetched values make any later fetch visible in the checks
        // below.
        ReflectionHelpers.setField(config, "lastFetchMillis", 0L)
        ReflectionHelpers.setField(config, "fetchedValues", null)
        // Reading the launcher creates it, which starts the fetch and activation.
        TestDevice.launcher
        TestDevice.settle()
        assertNotEquals(0L, ReflectionHelpers.getField<Long>(config, "lastFetchMillis"))
        // lastFetchMillis has changed while fetchedValues is still null, which is what the test
        // expects after activation.
        assertNull(ReflectionHelpers.getField<Any?>(config, "fetchedValues"))
    }
}
