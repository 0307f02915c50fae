package dralalio.launcher.weather

import kotlinx.serialization.Serializable

/**
 * One hourly forecast point as the weather server sends it. Timestamps are milliseconds since the
 * epoch, temperatures degrees Celsius until WeatherData converts them, humidity and precipitation
 * (chance of rain) fractions from 0 to 1.
 */
@Serializable
class HourlyWeatherDataPoint(
    val timestamp: Long,
    val icon: String? = null,
    var temperature: Float,
    val humidity: Float = 0f,
    val precipitation: Float = 0f,
) {
    /**
     * Same value as timestamp, in milliseconds since the epoch.
     */
    val time: Long
        get() = timestamp
}

/**
 * One day of the forecast: lowest and highest temperature of that day.
 */
@Serializable
class DailyWeatherDataPoint(
    val timestamp: Long,
    val icon: String? = null,
    var low: Float,
    var high: Float,
) {
    val time: Long
        get() = timestamp

    /**
     * minTemp and maxTemp read low and high directly, so a conversion written into those fields
     * shows here too.
     */
    val minTemp: Float
        get() = low

    val maxTemp: Float
        get() = high
}

/**
 * A list of points with the server's summary text and icon for the whole span.
 */
@Serializable
class WeatherDataPointCollection<T>(
    val summary: String? = null,
    val icon: String? = null,
    val points: List<T> = emptyList(),
)
