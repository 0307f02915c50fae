package dralalio.launcher.weather

import dralalio.launcher.util.LauncherUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.HttpRequest

class WeatherProvider {

    /**
     * Returns null when there is no token or the response cannot be parsed.
     */
    suspend fun calculateNewWeather(location: Location): WeatherData? {
        val newWeatherData = withContext(Dispatchers.IO) {
            // Without a token no request is sent and the result is null.
            val token = networkHolder.apiClient.token ?: return@withContext null
            val builder = HttpRequest.Builder()
            builder.url(
                "https://api.example/api/weather?lat=" + location.latitude +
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
        return newWeatherData
    }

    private suspend fun CoroutineScope.connectToServer(location: Location) {
        // The predicate accepts every outcome, so up to 10 attempts run under the helper's
        // backoff.
        val newWeatherData = LauncherUtil.retryExponentialBackoff(attempts = 10, predicate = { true }) {
            calculateNewWeather(location)
        }
        // The weather state below is written here, so this must run on the main thread.
        LauncherUtil.checkMainThread()
        val currentTimeMillis = System.currentTimeMillis()
        // Fall back to the cached data when the server gave nothing
        weatherData = newWeatherData ?: loadCachedWeatherData()?.takeIf {
            it.createdTimestamp < (currentTimeMillis + 60 * 60 * 12 * 1000)
        }
        // The next refresh is scheduled 2 hours out: 60 * 60 * 2 * 1000 = 7,200,000 ms after now.
        nextUpdateTime = currentTimeMillis + 60 * 60 * 2 * 1000
        isUpdating = false
    }
}
