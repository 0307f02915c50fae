/*
 * Checks that the home clock follows the system's 12/24-hour setting. clockWith writes the
 * setting, tells observers of its URI that it changed, settles, and reads the clock text. The hour
 * can roll over while this runs, so it returns the hour from before and after, and the test
 * accepts either one.
 */
package dralalio.launcher.imported

import android.app.Activity
import android.provider.Settings
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClockTest {

    @Before fun setUp() = TestDevice.reset()

    /** The home clock after the user picks [setting] ("12" or "24") in the system settings. */
    private fun clockWith(setting: String, home: Activity): Pair<String, Set<Int>> {
        // The hour is read before the change and again after it, so a run that crosses an hour
        // boundary still matches.
        val before = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val resolver = TestDevice.context.contentResolver
        Settings.System.putString(resolver, Settings.System.TIME_12_24, setting)
        // notifyChange tells observers of TIME_12_24 that it changed; the clock is expected to
        // redraw before the settle ends.
        resolver.notifyChange(Settings.System.getUriFor(Settings.System.TIME_12_24), null)
        TestDevice.settle()
        return home.findViewById<TextView>(R.id.clock_time).text.toString() to setOf(before, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
    }

    @Test fun clockShowsThe24HourOr12HourTimeWithItsAmPmSuffix() {
        val home = TestDevice.startHome().get()
        val (h24, hours24) = clockWith("24", home)
        assertTrue(h24, Regex("\\d{1,2}:\\d\\d").matches(h24) && h24.substringBefore(':').toInt() in hours24)
        val (h12, hours12) = clockWith("12", home)
        // Turns each 24-hour value into its 12-hour label: 0 gives "12 AM", 12 gives "12 PM", 13
        // gives "1 PM".
        val marks = hours12.map { "${(it + 11) % 12 + 1}" + if (it < 12) " AM" else " PM" }
        // toInt drops a leading zero, so "09:05 AM" is compared as "9 AM".
        assertTrue(h12, Regex("\\d{1,2}:\\d\\d [AP]M").matches(h12) && "${h12.substringBefore(':').toInt()}${h12.takeLast(3)}" in marks)
    }
}
