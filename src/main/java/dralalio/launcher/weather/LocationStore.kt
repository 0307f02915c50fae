/*
 * Keeps the weather location in shared preferences as a name and two coordinates stored as
 * strings, and rebuilds a Location from them. set writes all three keys in one edit and clear
 * removes all three, so they change together.
 */
package dralalio.launcher.weather

import android.content.SharedPreferences
import android.location.Location

/**
 * The location the weather is fetched for, as the user entered it: a name shown as the dialog
 * title and its coordinates.
 */
class LocationStore(private val preferences: SharedPreferences) {

    val location: Location?
        get() {
            // A missing or unparsable coordinate makes the whole result null, e.g. a stored
            // latitude of "abc" with a valid longitude.
            val latitude = preferences.getString(KEY_LATITUDE, null)?.toDoubleOrNull() ?: return null
            val longitude = preferences.getString(KEY_LONGITUDE, null)?.toDoubleOrNull() ?: return null
            return Location(PROVIDER).also {
                it.latitude = latitude
                it.longitude = longitude
            }
        }

    fun set(name: String?, latitude: Double, longitude: Double) {
        preferences.edit()
            .putString(KEY_NAME, name)
            .putString(KEY_LATITUDE, latitude.toString())
            .putString(KEY_LONGITUDE, longitude.toString())
            .apply()
    }

    fun clear() {
        preferences.edit()
            .remove(KEY_NAME)
            .remove(KEY_LATITUDE)
            .remove(KEY_LONGITUDE)
            .apply()
    }

    companion object {
        /**
         * Read elsewhere too: a missing or empty name counts as no location entered.
         */
        const val KEY_NAME = "dralalio.launcher.key.WEATHER_LOCATION_NAME"
        const val KEY_LATITUDE = "dralalio.launcher.key.WEATHER_LATITUDE"
        const val KEY_LONGITUDE = "dralalio.launcher.key.WEATHER_LONGITUDE"
        private const val PROVIDER = "stored"
    }
}
