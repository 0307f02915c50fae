/*
 * Builds a short label for the distance between referenceTime and the current clock, in minutes,
 * hours, days or years, with separate plural strings for past and future. Each format also sets
 * nextUpdate, the clock time when the shown amount is expected to change. relativeText reuses the
 * cached label until the clock passes that time, and needsUpdate lets callers test a time against
 * the same boundary.
 */
package dralalio.launcher.notification

import android.content.Context
import android.text.format.DateUtils
import android.text.format.Time
import dralalio.launcher.R
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max

class RelativeTimeFormatter(
    private val context: Context,
    private val referenceTime: Long
) {

    /**
     * Starts at 0, so the first read of relativeText always formats.
     */
    private var nextUpdate = 0L
    private var cachedText = ""

    val relativeText: String
        get() {
            val now = System.currentTimeMillis()
            if (now > nextUpdate) {
                cachedText = formatRelative(context, now)
            }
            return cachedText
        }

    /**
     * True for any positive time before the first format, since nextUpdate starts at 0.
     */
    fun needsUpdate(time: Long): Boolean {
        return time > nextUpdate
    }

    private fun daysBetween(tz: TimeZone, start: Long, end: Long): Int {
        // getOffset gives milliseconds and is divided by 1000 to get seconds, taken at each
        // instant so a DST change between the two times is counted.
        val startJulian = Time.getJulianDay(start, (tz.getOffset(start) / 1000).toLong())
        val endJulian = Time.getJulianDay(end, (tz.getOffset(end) / 1000).toLong())
        return endJulian - startJulian
    }

    private fun formatRelative(context: Context, time: Long): String {
        val delta = abs(time - referenceTime)
        // Equal times count as past.
        val past = time >= referenceTime

        return when {
            delta < DateUtils.MINUTE_IN_MILLIS -> {
                // For example, a delta of 20 s gives (1 - 20000/60000) × 60000 = 40000 ms, so the
                // next refresh comes when the delta reaches one minute.
                nextUpdate = time + ((1 - delta / DateUtils.MINUTE_IN_MILLIS.toDouble()) * DateUtils.MINUTE_IN_MILLIS).toInt()
                context.resources.getString(R.string.now_string_shortest)
            }
            delta < DateUtils.HOUR_IN_MILLIS -> {
                val amount = (delta / DateUtils.MINUTE_IN_MILLIS).toInt()
                // For example, a delta of 5.5 min gives amount 5 and a refresh 30 s later, when it
                // reaches 6 min.
                nextUpdate = time + ((1 - (delta / DateUtils.MINUTE_IN_MILLIS.toDouble() - amount)) * DateUtils.MINUTE_IN_MILLIS).toInt()
                String.format(
                    context.resources.getQuantityString(
                        if (past) R.plurals.duration_minutes_shortest
                        else R.plurals.duration_minutes_shortest_future, amount
                    ),
                    amount
                )
            }
            delta < DateUtils.DAY_IN_MILLIS -> {
                val amount = (delta / DateUtils.HOUR_IN_MILLIS).toInt()
                val remaining = delta % DateUtils.HOUR_IN_MILLIS
                // For example, 2 h 20 min gives amount 2 and a refresh 40 min later.
                nextUpdate = time + (DateUtils.HOUR_IN_MILLIS * (1 - remaining / DateUtils.HOUR_IN_MILLIS.toDouble())).toInt()
                String.format(
                    context.resources.getQuantityString(
                        if (past) R.plurals.duration_hours_shortest
                        else R.plurals.duration_hours_shortest_future, amount
                    ),
                    amount
                )
            }
            delta < DateUtils.YEAR_IN_MILLIS -> {
                val tz = TimeZone.getDefault()
                // Counts calendar days in the default zone, not elapsed 24-hour spans, and never
                // shows fewer than 1.
                val amount = max(abs(daysBetween(tz, referenceTime, time)), 1)
                val remaining = delta % DateUtils.DAY_IN_MILLIS
                // The refresh follows elapsed 24-hour spans from the reference, not local
                // midnight.
                nextUpdate = time + (DateUtils.DAY_IN_MILLIS * (1 - remaining / DateUtils.DAY_IN_MILLIS.toDouble())).toInt()
                String.format(
                    context.resources.getQuantityString(
                        if (past) R.plurals.duration_days_shortest
                        else R.plurals.duration_days_shortest_future, amount
                    ),
                    amount
                )
            }
            else -> {
                // Whole YEAR_IN_MILLIS spans, rounded down.
                val amount = (delta / DateUtils.YEAR_IN_MILLIS).toInt()
                val remaining = delta % DateUtils.YEAR_IN_MILLIS
                nextUpdate = time + (DateUtils.YEAR_IN_MILLIS * (1 - remaining / DateUtils.YEAR_IN_MILLIS.toDouble())).toInt()
                String.format(
                    context.resources.getQuantityString(
                        if (past) R.plurals.duration_years_shortest
                        else R.plurals.duration_years_shortest_future, amount
                    ),
                    amount
                )
            }
        }
    }
}
