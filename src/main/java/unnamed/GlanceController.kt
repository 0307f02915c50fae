/*
 * Switches the at-a-glance weather and battery components on or off to match two preference flags
 * and the pro state, and tells registered listeners when that set changes. Construction registers
 * with shortcutHelper for purchase events, runs refreshControllers once, then watches preferences.
 * Both callbacks rerun refreshControllers. Each toggle either creates a component or stops and
 * drops it, and any change calls notifyListeners. That call snapshots both components' data into
 * glanceInfo before calling each listener.
 */
package unnamed

import android.content.SharedPreferences
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.weather.LocationStore
import dralalio.launcher.weather.WeatherProvider

class GlanceController(
        private val host: LauncherActivity
) : PurchaseModel.Listener, SharedPreferences.OnSharedPreferenceChangeListener {

    // Latest data of each component, taken whenever listeners are notified
    data class AtAGlanceInfo(val weather: WeatherProvider.DisplayData?, val battery: BatteryController.BatteryInfo?)
    /**
     * Starts empty and is replaced only by notifyListeners, so readers get the snapshot from the
     * last notification, not live data.
     */
    var glanceInfo = AtAGlanceInfo(null, null)
        private set

    interface GlanceListener {
        fun onGlanceChanged()
    }

    // Components
    var weatherController: WeatherProvider? = null
        private set
    /**
     * Null means the battery part is off.
     */
    private var batteryController: BatteryController? = null

    private val listeners = ArrayList<GlanceListener>()

    // Where the weather is fetched for; kept while weather is off so the location survives
    val locationStore = LocationStore(host.preferences)

    init {
        host.shortcutHelper.addListener(this)
        // Runs before the preference listener is registered, so the first state comes from the
        // current values in one pass.
        refreshControllers()
        host.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    fun refreshWeather() {
        weatherController?.refresh()
    }

    fun refreshControllers() {
        val purchased = host.shortcutHelper.state.isPro
        val preferences = host.preferences

        // A component is wanted only when its flag is set and the pro state holds. For example,
        // WEATHER_ENABLED true with isPro false gives false, so an existing WeatherProvider is
        // stopped.
        val shouldEnableWeather = preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) && purchased
        val shouldEnableBattery = preferences.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false) && purchased

        // Toggle components on and off
        var changed = false

        // Acts only when the wanted state differs from whether a controller exists. A repeat call
        // with unchanged inputs therefore creates nothing and notifies no one.
        if (shouldEnableWeather != (weatherController != null)) {
            weatherController = if (shouldEnableWeather) {
                WeatherProvider(this, host)
            } else {
                weatherController?.stop()
                null
            }

            changed = true
        }

        if (shouldEnableBattery != (batteryController != null)) {
            batteryController = if (shouldEnableBattery) {
                BatteryController(this, host.sessionTracker, host.context)
            } else {
                batteryController?.stop()
                null
            }

            changed = true
        }

        if (changed) {
            notifyListeners()
        }
    }

    fun notifyListeners() {
        // A disabled component is null here, so its part of the snapshot becomes null.
        glanceInfo = AtAGlanceInfo(weatherController?.info, batteryController?.batteryInfo)
        for (l in listeners) {
            l.onGlanceChanged()
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // Writes to any other key are ignored.
        if (key == "dralalio.launcher.key.WEATHER_ENABLED" || key == "dralalio.launcher.key.WEATHER_ALLOW_LEGACY" || key == "dralalio.launcher.key.SHOW_BATTERY")
            refreshControllers()
    }

    /**
     * A purchase event can change isPro, which gates both components.
     */
    override fun onWeatherEvent(event: PurchaseModel.WeatherEvent) {
        refreshControllers()
    }

    fun addListener(listener: GlanceListener) {
        // There is no duplicate check, so a listener added twice is called twice per notification.
        listeners.add(listener)
    }
}
