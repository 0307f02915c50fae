/*
 * Holds a forecast made of a current reading plus hourly and daily points, and answers what the
 * weather is at a given time by interpolating over the current and hourly points, merged and
 * sorted by timestamp. Temperatures stay as received until setCreatedTimestamp is called with
 * isMetric false, which rewrites every stored temperature in place. getWeatherAt finds the
 * interpolated point and wraps it as display data.
 */
package dralalio.launcher.weather

import dralalio.launcher.util.MathUtils
import kotlinx.serialization.Serializable

@Serializable
class WeatherData(
    private val currently: HourlyWeatherDataPoint,
    val hourly: WeatherDataPointCollection<HourlyWeatherDataPoint> = WeatherDataPointCollection(null, null, emptyList()),
    val daily: WeatherDataPointCollection<DailyWeatherDataPoint> = WeatherDataPointCollection(null, null, emptyList()),
    @kotlin.jvm.Transient
    var createdTimestamp: Long = 0,
    private val currentAndHourlyWeather: ArrayList<HourlyWeatherDataPoint> = arrayListOf(currently).apply {
        /**
         * The merged list holds the same point objects as currently and hourly, sorted ascending
         * so the forward scan in findInterpolatedPoint stops at the first later point.
         */
        addAll(hourly.points).also {
            if (size > 1) sortWith(TimestampComparator())
        }
    }
) {

    // Each element is cast to HourlyWeatherDataPoint, so this comparator only works on lists of
    // that type.
    private class TimestampComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            return compareValues((a as HourlyWeatherDataPoint).timestamp, (b as HourlyWeatherDataPoint).timestamp)
        }
    }

    // Because the merged list shares these objects, interpolation afterwards sees the converted
    // values too. Each call converts again.
    private fun convertToFahrenheit() {
        currently.temperature = celsiusToFahrenheit(currently.temperature)
        hourly.points.forEach { it.temperature = celsiusToFahrenheit(it.temperature) }
        daily.points.forEach {
            it.low = celsiusToFahrenheit(it.low)
            it.high = celsiusToFahrenheit(it.high)
        }
    }

    fun getWeatherAt(time: Long): WeatherProvider.DisplayData? {
        val dataPoint = findInterpolatedPoint(time)
        return if (dataPoint != null) {
            toDisplayData(dataPoint)
        } else {
            null
        }
    }

    fun setCreatedTimestamp(isMetric: Boolean, createdTimestamp: Long) {
        if (!isMetric) {
            convertToFahrenheit()
        }
        this.createdTimestamp = createdTimestamp
    }

    // Times are milliseconds. Returns null when the list is empty, when now is over 12 hours past
    // the current reading, or when it is over an hour past the last point.
    fun findInterpolatedPoint(now: Long): HourlyWeatherDataPoint? {
        // Within 12 hours
        if ((now <= currently.timestamp + 1000 * 3600 * 12)
            && currentAndHourlyWeather.isNotEmpty()
            && now <= currentAndHourlyWeather.last().timestamp + 1000 * 3600
        ) { // At most one hour after the last data point
            var previousPoint: HourlyWeatherDataPoint? = null
            for (point in currentAndHourlyWeather) {
                // If now is before the first point, previousPoint is still null and that first
                // point is returned unchanged.
                if (now < point.timestamp) {
                    return interpolate(previousPoint, point, now)
                }
                previousPoint = point
            }

            // Reached when now is at or after the last point but within the hour, so the last
            // point is returned as is.
            return interpolate(null, currentAndHourlyWeather.last(), now)
        }

        return null
    }

    private fun toDisplayData(point: HourlyWeatherDataPoint): WeatherProvider.DisplayData {
        return WeatherProvider.DisplayData(
            WeatherProvider.formatTemperature(point.temperature),
            point.icon?.let { WeatherProvider.parseIconCode(it) },
            false
        )
    }

    /*
    Interpolates linearly between two data points
     */
    private fun interpolate(
        previous: HourlyWeatherDataPoint?,
        next: HourlyWeatherDataPoint,
        now: Long
    ): HourlyWeatherDataPoint = when (previous) {
        null -> next
        else -> {
            val minValue = previous.timestamp
            val maxValue = next.timestamp

            when {
                minValue == maxValue -> next
                minValue >= maxValue -> throw IllegalArgumentException("$minValue > $maxValue")
                minValue > now || maxValue < now -> throw IllegalArgumentException("now ($now) not in between $minValue and $maxValue")
                else -> {
                    // Example: previous at 0 ms with 10°, next at 3600000 ms with 14°, now 900000
                    // gives frac 0.25 and 11°.
                    val frac: Float = MathUtils.reverseLerp(minValue, maxValue, now)

                    val temperature: Float = MathUtils.lerp(previous.temperature, next.temperature, frac)
                    // Icons cannot be blended, so the nearer point's icon is used, and exactly
                    // halfway takes next.
                    val icon = when {
                        frac < .5f -> previous.icon
                        else -> next.icon
                    }
                    val humidity: Float = MathUtils.lerp(previous.humidity, next.humidity, frac)

                    HourlyWeatherDataPoint(
                        timestamp = now,
                        icon = icon,
                        temperature = temperature,
                        humidity = humidity
                    )
                }
            }
        }
    }

    private fun celsiusToFahrenheit(celsius: Float): Float {
        // Example: 20°C gives 20 × 1.8 + 32 = 68°F.
        return celsius * 1.8f + 32f
    }
}
