package unnamed

import android.app.Activity
import de.Maxr1998.modernpreferences.PreferencesAdapter
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.weather.LocationStore
import dralalio.launcher.weather.WeatherProvider

/** The weather group: weather on/off, units and the location the weather is shown for. */
class WeatherPreferences(private val controller: SettingsController) : ActionPreference.ClickHandler {

    private val context = controller.launcher.context
    private val preferences = controller.launcher.preferences

    private val unitsPref = SwitchPreference(KEY_METRIC).apply {
        titleRes = R.string.pref_weather_metric_units
        defaultValue = WeatherProvider.metricByDefault
        dependency = KEY_ENABLED
    }

    private val locationPref = ActionPreference(KEY_LOCATION).apply {
        setTitle(R.string.pref_weather_location)
        setIcon(R.drawable.ic_outline_location_on_24px)
        setClickHandler(this@WeatherPreferences)
        dependency = KEY_ENABLED
    }

    fun buildPreferences(builder: PrefScreen.Builder) {
        val group = PrefScreen.Builder(builder, "key_weather")
        group.setTitle(R.string.pref_category_weather)
        group.setIcon(R.drawable.ic_outline_wb_sunny_24px)
        group.addPreference(SwitchPreference(KEY_ENABLED).apply {
            titleRes = R.string.pref_weather_enabled
            summaryRes = R.string.pref_weather_enabled_summary
            checkedChangeListener = controller
        })
        group.addPreference(unitsPref)
        group.addPreference(locationPref)
        updateUnits()
        updateLocationSummary()
        builder.add(group.build())
    }

    fun updateUnits() {
        val metric = preferences.getBoolean(KEY_METRIC, WeatherProvider.metricByDefault)
        unitsPref.summary = context.getString(
            if (metric) R.string.pref_weather_units_metric else R.string.pref_weather_units_imperial
        )
        unitsPref.requestRebind()
    }

    fun updateLocationSummary() {
        val name = preferences.getString(LocationStore.KEY_NAME, null)
        locationPref.setSummary(if (name.isNullOrEmpty()) context.getString(R.string.weather_enter_location) else name)
        locationPref.requestRebind()
    }

    override fun handleClick(item: ActionPreference, group: PreferencesAdapter.ViewHolder): Boolean {
        val activity = group.itemView.context as? Activity ?: return false
        DialogType.OPEN_LOCATION_CHOOSER.show(activity, controller.launcher)
        return false
    }

    companion object {
        const val KEY_ENABLED = "dralalio.launcher.key.WEATHER_ENABLED"
        const val KEY_METRIC = "dralalio.launcher.key.USE_METRIC_UNITS"
        const val KEY_LOCATION = "key_weather_location"
    }
}
