/*
 * Connects the launcher's settings screen to its preference data and actions. Construction builds
 * one screen from the weather, appearance, two action buttons, general and misc sections, in that
 * order, and registers for SharedPreferences changes, which unregisterListener undoes. Change
 * callbacks refresh summaries or screen items. Clicks and toggles post keys through pendingKeys,
 * open a help page, or send the pro upgrade action through upgradeHandler.
 */
package dralalio.launcher.settings

import android.content.SharedPreferences

import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.ActionDispatcher
import dralalio.launcher.util.SingleEventLiveData
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebLinkOpener

import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

import unnamed.ActionPreference
import unnamed.AppearancePreferences
import unnamed.GeneralPreferences
import unnamed.PrefScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import unnamed.ReloadTask
import unnamed.SettingsAction
import unnamed.SettingsItemHandler
import unnamed.WeatherPreferences

/** The controller for handling settings interactions in the launcher. */
class SettingsController(
    val launcher: LauncherActivity
) : ActionPreference.ClickHandler,
    TwoStatePreference.OnCheckedChangeListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The same object that unregisterListener uses, so registration and removal apply to one
     * preferences instance.
     */
    private val preferences = launcher.preferences

    /**
     * Carries keys that must be handled elsewhere: the custom category and new-year clicks, and
     * enabling the Google button.
     */
    val pendingKeys = SingleEventLiveData<String>()
    /**
     * Receives LAUNCH_PRO_UPGRADE from the pro button and from runIfPro.
     */
    val upgradeHandler = ActionDispatcher()

    /**
     * These section helpers must be declared before preferencesAdapter, because Kotlin runs
     * property initializers in declaration order and the adapter's initializer calls them.
     */
    private val weatherPrefs = WeatherPreferences(this)
    val appearancePrefs = AppearancePreferences(this)
    private val generalPrefs = GeneralPreferences(this)
    private val miscPrefs = SettingsItemHandler(this)

    /** The settings contents. */
    val preferencesAdapter = PreferencesAdapter().apply {
        val categoryBuilder = PrefScreen.Builder(launcher.context)
        categoryBuilder.setIconSpaceReserved(false)
        weatherPrefs.buildPreferences(categoryBuilder)
        appearancePrefs.buildPreferences(categoryBuilder)

        // build pro promo button
        ActionPreference("KEY_NIAGARA_PRO").apply {
            setTitle(R.string.purchase_pro_title)
            setIcon(R.drawable.ic_outline_niagara)
            // Clicks reach handleClick, which needs a matching case for this key.
            setClickHandler(this@SettingsController)
        }.also { categoryBuilder.addPreference(it) }

        // build help url button
        ActionPreference("key_help").apply {
            setTitle(R.string.pref_category_help)
            setIcon(R.drawable.ic_help_outline_white_24dp)
            setClickHandler(this@SettingsController)
        }.also { categoryBuilder.addPreference(it) }

        generalPrefs.buildPreferences(categoryBuilder)
        miscPrefs.buildPreferences(categoryBuilder)
        // The order of the calls above sets the order of sections on the screen.
        setRootScreen(categoryBuilder.build())
    }

    init {
        // This runs after preferencesAdapter is built, so change callbacks only reach sections
        // that already exist.
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    /** Update the app's icon pack. */
    fun refreshIconPack() {
        appearancePrefs.reloadIconPack()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // The key can be null; null and unlisted keys fall to the empty branch.
        when (key) {
            "dralalio.launcher.key.USE_METRIC_UNITS" -> {
                weatherPrefs.updateUnits()
            }
            "dralalio.launcher.key.WEATHER_LOCATION_NAME" -> {
                weatherPrefs.updateLocationSummary()
            }
            "dralalio.launcher.key.ICON_PACK_LABEL" -> {
                appearancePrefs.updateIconPackSummary()
            }
            "dralalio.launcher.key.ICON_PACK_PACKAGE" -> {
                appearancePrefs.getScreen().refreshPreference("dralalio.launcher.key.ICON_PACK_PACKAGE")
            }
            "dralalio.launcher.key.DARK_BACKGROUND_MODE" -> {
                appearancePrefs.updateBackgroundMode()
            }
            "dralalio.launcher.key.DARK_TEXT_MODE" -> {
                appearancePrefs.updateTextMode()
                // Dark text mode needs both the state update and a redraw of its screen item.
                appearancePrefs.getScreen().refreshPreference("dralalio.launcher.key.DARK_TEXT_MODE")
            }
            else -> {}
        }
    }

    /** Unregister the preference change listener. */
    fun unregisterListener() = launcher.preferences.unregisterOnSharedPreferenceChangeListener(this)

    /**
     * Any key without a case throws SwitchCaseException, so every ActionPreference given this
     * handler needs a branch here.
     */
    override fun handleClick(item: ActionPreference, group: PreferencesAdapter.ViewHolder): Boolean {
        when (item.key) {
            "key_custom_category" -> pendingKeys.setPendingValue(item.key)
            "key_new_year" -> pendingKeys.setPendingValue(item.key)
            "key_help" -> {
                WebLinkOpener.openCustomTab(launcher.context, "https://help.app.example")
            }
            "KEY_NIAGARA_PRO" -> upgradeHandler.dispatch(SettingsAction.LAUNCH_PRO_UPGRADE)
            else -> throw SwitchCaseException(item.key)
        }

        // Returns false for every handled key.
        return false
    }

    override fun onCheckedChanged(
        item: TwoStatePreference,
        group: PreferencesAdapter.ViewHolder?,
        enabled: Boolean
    ): Boolean {
        // The Boolean returned answers the toggle change. Battery and status bar toggles give true
        // only for pro users, and runIfPro is called without a callback.
        return when (item.key) {
            "dralalio.launcher.key.SHOW_BATTERY" -> runIfPro()
            "dralalio.launcher.key.HIDE_STATUS_BAR" -> runIfPro()
            "dralalio.launcher.key.WEATHER_ENABLED" -> true
            "dralalio.launcher.key.USE_ROUND_ICONS" -> {
                // reload app icons when the round icons preference changes
                ReloadTask(launcher, ReloadTask.Type.APP_ICONS)
                true
            }
            "dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME" -> {
                // hide/show the scrollbar based on the preference
                launcher.scrollbarController.setHidden(enabled)
                true
            }
            "dralalio.launcher.key.SESAME_ENABLED" -> {
                // The result comes from canUseSesame, given the new value and the item.
                launcher.tasks.canUseSesame(enabled, item)
            }
            "dralalio.launcher.key.GOOGLE_BUTTON" -> {
                if (enabled) {
                    // Only enabling posts a pending key; disabling only logs the event below.
                    pendingKeys.setPendingValue("dralalio.launcher.key.GOOGLE_BUTTON")
                }

                // report the interaction state
                launcher.analytics.logEvent(
                    if (enabled) "google_button_enabled" else "google_button_disabled"
                )

                true
            }
            else -> throw SwitchCaseException(item.key)
        }
    }

    /** Calls the callback if the user has pro, otherwise launches the pro upgrade flow. */
    fun runIfPro(callback: () -> Unit = {}): Boolean {
        // Pro status comes from shortcutHelper state. The default callback does nothing, so
        // runIfPro() alone works only as a gate returning true or false.
        return if (launcher.shortcutHelper.state.isPro) {
            callback()
            true
        } else {
            upgradeHandler.dispatch(SettingsAction.LAUNCH_PRO_UPGRADE)
            false
        }
    }
}
