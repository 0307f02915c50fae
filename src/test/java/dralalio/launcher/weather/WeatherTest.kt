/*
 * Tests the weather feature against a local WeatherServer. It covers WeatherProvider fetching,
 * caching and showing a forecast, WeatherData interpolation between points, and
 * LauncherUtil.retryExponentialBackoff. Each test starts from TestDevice.reset(). withServer
 * stores the server address, a token, metric units and a place, runs the block, then stops the
 * server. Expected temperatures are parsed from the same text WeatherServer.forecast builds, so
 * the provider's shown value can be checked within one degree without fixed data.
 */
package dralalio.launcher.weather

import android.graphics.drawable.GradientDrawable
import android.view.View
import dralalio.launcher.TestDevice
import dralalio.launcher.util.LauncherUtil
import dralalio.stubs.weather.WeatherServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.IOException
import kotlin.math.abs
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WeatherTest {

    /**
     * A getter rather than a stored value, so each access reads TestDevice.launcher as it is then,
     * including after the reset in setUp.
     */
    private val launcher get() = TestDevice.launcher
    private val prefs get() = launcher.preferences

    @Before fun setUp() = TestDevice.reset()

    /**
     * Decodes with the launcher's own json instance, so expectations go through the same
     * WeatherData model the provider uses.
     */
    private fun parse(json: String) = launcher.json.decodeFromString(WeatherData.serializer(), json)

    /** The stand-in as weather server, with a token, a stored place (Oslo) and metric units. */
    private fun withServer(block: () -> Unit) {
        val server = WeatherServer.start(0)
        try {
            // These preference writes and the place below must be stored before block runs, since
            // the provider reads them when it is built.
            prefs.edit().putString(WeatherProvider.KEY_SERVER, server.address()).putString(ApiClient.KEY_TOKEN, "token")
                .putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true).commit()
            launcher.menuController.locationStore.set("Oslo", 59.9, 10.7)
            block()
        } finally {
            server.stop()
        }
    }

    @Test fun weatherIsFetchedAndParsedForTheStoredPlace() = withServer {
        val provider = WeatherProvider(launcher.menuController, launcher)
        // Building the provider is enough to start its fetch; the test only waits for info to
        // appear.
        assertTrue(TestDevice.waitUntil { provider.info != null })
        val info = provider.info!!
        val now = System.currentTimeMillis()
        val expected = parse(WeatherServer.forecast(59.9, 10.7, now)).findInterpolatedPoint(now)!!.temperature
        // The shown text, such as "7°", loses its degree sign; against an expected 6.6 it rounds
        // to 7, a difference of 0, within the allowed 1.
        assertTrue(info.temperature, abs(info.temperature.removeSuffix("°").toInt() - expected.roundToInt()) <= 1)
        assertNotNull(info.icon)
    }

    /** The temperature the stand-in forecasts at the place now, as the glance shows it. */
    private fun temperatureAt(lat: Double, long: Double): Int {
        val now = System.currentTimeMillis()
        return parse(WeatherServer.forecast(lat, long, now)).findInterpolatedPoint(now)!!.temperature.roundToInt()
    }

    private fun WeatherProvider.shows(temperature: Int) = info?.temperature?.removeSuffix("°")?.toInt()?.let { abs(it - temperature) <= 1 } == true

    @Test fun weatherDialogShowsTheForecastOfTheStoredPlace() = withServer {
        val home = TestDevice.startHome().get()
        val provider = WeatherProvider(launcher.menuController, launcher)
        assertTrue(TestDevice.waitUntil { provider.info != null })
        // The dialog is opened from the large action button on the home screen.
        provider.showDialog(home.findViewById(dralalio.launcher.R.id.large_fab))
        TestDevice.settle()
        assertTrue(home.currentScreen is WeatherDialog)
        val hourly = home.findViewById<androidx.recyclerview.widget.RecyclerView>(dralalio.launcher.R.id.recycler_view_hourly)
        assertTrue(hourly.adapter!!.itemCount > 0)
        val title = home.findViewById<android.widget.TextView>(dralalio.launcher.R.id.title_text_view)
        assertEquals("Oslo", title.text.toString())
        val card = (home.findViewById<View>(dralalio.launcher.R.id.dialog).background as GradientDrawable).color!!.defaultColor
        // The title colour must differ from the card's background colour.
        assertNotEquals(card, title.currentTextColor)
        home.currentScreen!!.dismiss()

        // another place: the old forecast goes at once, also from the cache, and the new one is fetched
        assertTrue(provider.shows(temperatureAt(59.9, 10.7)))
        launcher.menuController.locationStore.set("Lima", -12.0, -77.0)
        // A new provider built after the move has no info at once, so the cached Oslo forecast is
        // not served for Lima; stop ends it.
        WeatherProvider(launcher.menuController, launcher).run { assertNull(info); stop() }
        provider.refresh()
        // refresh drops the old forecast immediately, before the new one arrives.
        assertNull(provider.info)
        assertTrue(TestDevice.waitUntil { provider.shows(temperatureAt(-12.0, -77.0)) })
    }

    @Test fun cachedForecastServesOnlyWhileUnder12HoursOld() {
        val now = System.currentTimeMillis()
        // A cache with the current reading at now and one hourly point an hour later, both 20
        // degrees.
        val json = """{"currently":{"timestamp":$now,"temperature":20},"hourly":{"points":[{"timestamp":${now + HOUR},"temperature":20}]}}"""
        fun cachedAgo(age: Long): String? {
            prefs.edit().putString("dralalio.launcher.key.WEATHER_CACHE", json)
                .putLong("dralalio.launcher.key.WEATHER_CACHE_TIME", now - age).commit()
            // A new provider reads the cache when it is built, and info is checked at once, before
            // any fetch could replace it.
            return WeatherProvider(launcher.menuController, launcher).info?.temperature
        }
        // Units follow the locale, here the US: 20 °C shows as 68 °F.
        assertEquals("68°", cachedAgo(11 * HOUR))
        // At 13 hours the cache is too old, so nothing is shown.
        assertNull(cachedAgo(13 * HOUR))
    }

    @Test fun forecastIsInterpolatedBetweenPointsAndOnlyNearThem() {
        val t = 1_700_000_000_000L
        val data = parse("""{"currently":{"timestamp":$t,"temperature":10,"icon":"rain"},
            "hourly":{"points":[{"timestamp":${t + HOUR},"temperature":20,"icon":"snow"}]}}""")
        fun at(dt: Long) = data.findInterpolatedPoint(t + dt)?.let { "${it.temperature} ${it.icon}" }
        // At a quarter hour the value is 10 + 0.25 × 10 = 12.5 and the icon is rain, from the
        // nearer point; at three quarters it is 17.5 with snow. An hour before the first point or
        // after the last still takes that point's value, and one millisecond more past the last
        // gives null.
        assertEquals(listOf("10.0 rain", "12.5 rain", "17.5 snow", "20.0 snow", null),
            listOf(-HOUR, HOUR / 4, HOUR * 3 / 4, 2 * HOUR, 2 * HOUR + 1).map(::at))
        // Two days of hours, of which only the first 12 are used.
        val days = parse(WeatherServer.forecast(0.0, 0.0, t))
        assertNotNull(days.findInterpolatedPoint(t + 11 * HOUR))
        // A point is found at 11 hours but none just past 12.
        assertNull(days.findInterpolatedPoint(t + 12 * HOUR + 1))
    }

    @Test fun retryStopsAtSuccessAtARefusalOrAfterTheLastAttempt() = runBlocking {
        val tries = ArrayList<Int>()
        suspend fun retry(times: Int, failures: Int, retry: Boolean = true): String? {
            tries.clear()
            // The block gets the attempt number; tries.add always returns true, so it only records
            // the attempt, and attempts below failures throw an IOException.
            return LauncherUtil.retryExponentialBackoff(times, 1L, 2L, { retry }) { if (tries.add(it) && it < failures) throw IOException() else "ok" }
        }
        assertEquals("ok", retry(5, 2))
        // Attempts 0 and 1 fail and attempt 2 succeeds, so retrying stops there with two of the
        // five attempts unused.
        assertEquals(listOf(0, 1, 2), tries)
        assertNull(retry(3, 9))
        // All three attempts fail, so the result is null.
        assertEquals(listOf(0, 1, 2), tries)
        assertNull(retry(5, 9, false))
        // A false answer to the retry check stops after the first failure.
        assertEquals(listOf(0), tries)
    }

    /**
     * One hour in milliseconds.
     */
    private companion object { const val HOUR = 3_600_000L }
}
