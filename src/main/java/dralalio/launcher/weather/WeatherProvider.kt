package dralalio.launcher.weather

import android.app.SearchManager
import android.content.Intent
import android.graphics.Rect
import android.location.Location
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.LauncherUtil
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import unnamed.GlanceController
import unnamed.SearchStateListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.HttpRequest

class WeatherProvider(private val controller: GlanceController, private val host: LauncherActivity) {

    /**
     * Returns null when there is no token or the response cannot be parsed.
     */
    suspend fun calculateNewWeather(location: Location): WeatherData? {
        return withContext(Dispatchers.IO) {
            // Without a token no request is sent and the result is null.
            val token = networkHolder.apiClient.token ?: return@withContext null
            val builder = HttpRequest.Builder()
            builder.url(
                serverAddress() + "/api/weather?lat=" + location.latitude +
                    "&long=" + location.longitude + "&lang=en"
            )
            builder.header("Authorization", "Bearer $token")
            val request = builder.build()
            networkHolder.apiClient.execute(request) { json: String ->
                val data = parseWeatherData(json, System.currentTimeMillis())
                // Only keep the raw response when it could be parsed
                if (data != null) {
                    cacheWeatherJson(json)
                }
                data
            }
        }
    }

    private suspend fun CoroutineScope.connectToServer(location: Location) {
        // The predicate accepts every outcome, so up to 10 attempts run under the helper's
        // backoff.
        val newWeatherData = LauncherUtil.retryExponentialBackoff(times = 10, shouldRetry = { true }) {
            calculateNewWeather(location)
        }
        // The weather state below is written here, so this must run on the main thread.
        LauncherUtil.checkMainThread()
        val currentTimeMillis = System.currentTimeMillis()
        // Fall back to the cached data when the server gave nothing
        weatherData = newWeatherData ?: loadCachedWeatherData()?.takeIf {
            it.createdTimestamp > currentTimeMillis - 60 * 60 * 12 * 1000
        }
        // The next refresh is scheduled 2 hours out: 60 * 60 * 2 * 1000 = 7,200,000 ms after now.
        nextUpdateTime = currentTimeMillis + 60 * 60 * 2 * 1000
        isUpdating = false
    }

    private val networkHolder = NetworkHolder(host)

    // Parsed forecast in use; null until a fetch or a fresh enough cache gives one
    private var weatherData: WeatherData? = null
    // The stored place that weatherData, a running fetch and the cache are for
    private var place: String? = null
    private var nextUpdateTime = 0L
    private var isUpdating = false
    private var stopped = false
    private var job: Job? = null

    // A home session start asks for a refresh; refresh itself skips it until nextUpdateTime.
    private val sessionListener = object : SearchStateListener {
        override fun onSearchStarted(time: Long) {
            refresh()
        }

        override fun onSearchStopped() {
        }
    }

    /**
     * What the glance shows now, interpolated from the forecast; null without usable data.
     */
    val info: DisplayData?
        get() = weatherData?.getWeatherAt(System.currentTimeMillis())

    init {
        place = placeOf(controller.locationStore.location)
        weatherData = loadCachedWeatherData()?.takeIf {
            it.createdTimestamp > System.currentTimeMillis() - 60 * 60 * 12 * 1000
        }
        host.sessionTracker.addListener(sessionListener)
        refresh()
    }

    /**
     * Starts a fetch for the stored location unless one runs, the last one for the same place is
     * less than two hours old, or no location is set. Another place drops the forecast at once.
     * Listeners of the controller hear about the result.
     */
    fun refresh() {
        val location = controller.locationStore.location
        if (placeOf(location) != place) {
            weatherData = null
            nextUpdateTime = 0L
            controller.notifyListeners()
        }
        if (stopped || isUpdating || System.currentTimeMillis() < nextUpdateTime || location == null) {
            return
        }
        place = placeOf(location)
        isUpdating = true
        job = host.launch {
            connectToServer(location)
            if (!stopped) {
                // The place may have changed while this fetch ran
                refresh()
                controller.notifyListeners()
            }
        }
    }

    fun stop() {
        stopped = true
        job?.cancel()
        job = null
        host.sessionTracker.removeListener(sessionListener)
    }

    /**
     * Shows the weather dialog revealed from [anchor], the weather glance that was tapped.
     */
    fun showDialog(anchor: View) {
        val data = weatherData
        val now = System.currentTimeMillis()
        val hourly = data?.hourly?.points?.filter { it.time >= now - 60 * 60 * 1000 }?.take(24) ?: emptyList()
        val daily = data?.daily?.points?.take(7) ?: emptyList()
        val loc = IntArray(2)
        anchor.getLocationOnScreen(loc)
        val rect = Rect(loc[0], loc[1], loc[0] + anchor.width, loc[1] + anchor.height)
        host.screenManager.show(AppComponent(host, hourly, daily, rect, View.OnClickListener { openForecast(it) }))
    }

    // The "advanced" button: a web search for the weather at the stored location.
    private fun openForecast(view: View) {
        val name = host.preferences.getString(LocationStore.KEY_NAME, null)
        val query = view.context.getString(R.string.weather_search_query, name ?: "")
        val intent = Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query.trim())
        LauncherUtil.startChooser(view.context, intent, view)
    }

    private val isMetric: Boolean
        get() = host.preferences.getBoolean(KEY_METRIC, metricByDefault)

    // The server address is a setting (preference, then system property) so runs can use a local
    // server.
    private fun serverAddress(): String =
        (host.preferences.getString(KEY_SERVER, null) ?: System.getProperty(PROPERTY_SERVER, DEFAULT_SERVER)).trimEnd('/')

    private fun parseWeatherData(json: String, createdTimestamp: Long): WeatherData? {
        return try {
            host.json.decodeFromString(WeatherData.serializer(), json).also {
                it.setCreatedTimestamp(isMetric, createdTimestamp)
            }
        } catch (e: SerializationException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun cacheWeatherJson(json: String) {
        host.preferences.edit()
            .putString(KEY_CACHE, json)
            .putLong(KEY_CACHE_TIME, System.currentTimeMillis())
            .putString(KEY_CACHE_PLACE, place)
            .apply()
    }

    private fun loadCachedWeatherData(): WeatherData? {
        if (host.preferences.getString(KEY_CACHE_PLACE, null) != place) return null
        val json = host.preferences.getString(KEY_CACHE, null) ?: return null
        return parseWeatherData(json, host.preferences.getLong(KEY_CACHE_TIME, 0L))
    }

    private fun placeOf(location: Location?): String? = location?.let { "${it.latitude},${it.longitude}" }

    /**
     * Display snapshot of the weather at one moment: formatted temperature, icon code and whether
     * it comes from stale data.
     */
    class DisplayData(val temperature: String, val icon: Int?, val isStale: Boolean) {
        val iconResId: Int?
            get() = icon?.let { HOURLY_ICONS[it] }
    }

    companion object {
        const val KEY_SERVER = "dralalio.launcher.key.WEATHER_SERVER"
        const val PROPERTY_SERVER = "dralalio.launcher.weatherServer"
        const val DEFAULT_SERVER = "https://api.example"
        private const val KEY_CACHE = "dralalio.launcher.key.WEATHER_CACHE"
        private const val KEY_CACHE_TIME = "dralalio.launcher.key.WEATHER_CACHE_TIME"
        private const val KEY_CACHE_PLACE = "dralalio.launcher.key.WEATHER_CACHE_PLACE"
        private const val KEY_METRIC = "dralalio.launcher.key.USE_METRIC_UNITS"
        private val IMPERIAL_COUNTRIES = setOf("US", "LR", "MM")

        val metricByDefault: Boolean
            get() = Locale.getDefault().country !in IMPERIAL_COUNTRIES

        // Icon names the server sends, in code order
        private val ICON_NAMES = listOf(
            "clear-day", "clear-night", "partly-cloudy-day", "partly-cloudy-night",
            "cloudy", "fog", "wind", "rain", "sleet", "snow"
        )
        private val HOURLY_ICONS = intArrayOf(
            R.drawable.ic_weather_clear_day, R.drawable.ic_weather_clear_night,
            R.drawable.ic_weather_partly_cloudy, R.drawable.ic_weather_partly_cloudy,
            R.drawable.ic_weather_cloudy, R.drawable.ic_weather_fog, R.drawable.ic_weather_cloudy,
            R.drawable.ic_weather_rain, R.drawable.ic_weather_snow, R.drawable.ic_weather_snow
        )

        fun parseIconCode(icon: String): Int? = ICON_NAMES.indexOf(icon).takeIf { it >= 0 }

        fun getHourlyIconResId(icon: String): Int = HOURLY_ICONS[parseIconCode(icon) ?: 4]

        // Days have no night: night icons show their day form.
        fun getDailyIconResId(icon: String): Int = getHourlyIconResId(icon.replace("night", "day"))

        fun formatTemperature(temperature: Float): String = "${temperature.roundToInt()}°"

        /**
         * Chance of rain as a percentage, or null below 10 %.
         */
        fun formatPrecipitation(precipitation: Float): CharSequence? =
            if (precipitation >= 0.1f) "${(precipitation * 100).roundToInt()}%" else null
    }
}
