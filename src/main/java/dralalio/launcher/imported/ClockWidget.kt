/*
 * Keeps a formatted clock string and a date up to date for the launcher, and notifies registered
 * tick listeners when the text changes. System time broadcasts arrive through timeReceiver and
 * changes to the 12/24-hour setting arrive through SettingsObserver. Both paths end in updateTime,
 * which refreshes the calendar and timeText only while the widget is visible. Search start and
 * stop callbacks switch the broadcast receiver and visibility on and off together. loadPreferences
 * must run before any formatting because it builds both patterns, and setTimeZone must run before
 * any calendar read.
 */
package dralalio.launcher.imported

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.TextAppearanceSpan
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.Disposable
import dralalio.launcher.util.DemoMode
import dralalio.launcher.util.DeviceConfig
import unnamed.SearchStateListener
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ClockWidget(private val host: AppComponent) : Disposable, SearchStateListener {

    interface TickListener {

        fun onUpdate()
    }

    companion object

    private val context = host.context
    /**
     * Created without a Looper argument, so it is bound to the constructing thread's Looper.
     * Broadcasts and settings changes are delivered on that thread, and so are listener callbacks.
     */
    private val handler = Handler()
    private val settingsObserver = SettingsObserver(handler)
    private val listeners = ArrayList<TickListener>()
    
    var is24Hour = false
        private set
    /**
     * When non-null, formatTime shows this hour at minute zero instead of the live time.
     */
    private var forcedHour: Int? = null
    private var timePattern: String = ""
    private var datePattern: CharSequence = ""
    private var registered = false
    /**
     * Gates updateTime: ticks that arrive while hidden are dropped, and setVisible(true) catches
     * up.
     */
    private var visible = false
    private lateinit var calendar: Calendar
    var timeText: CharSequence = ""
        private set
    private var showAmPm = false
    
    private val timeReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // A timezone change swaps in a calendar for the broadcast zone before the refresh; a
            // null extra falls back to the default zone.
            if (Intent.ACTION_TIMEZONE_CHANGED == intent.action) {
                val timeZoneId = intent.getStringExtra(Intent.EXTRA_TIMEZONE)
                setTimeZone(timeZoneId)
            }
            updateTime()
        }
    }

    init {
        // Order matters: the calendar must exist and the patterns must be loaded before
        // formatTime. start() also sets registered to true, so registerSettingsObserver actually
        // registers.
        setTimeZone(null)
        loadPreferences()
        start()
        timeText = formatTime()
        host.addListener(this)
        host.sessionTracker.addListener(this)
        registerSettingsObserver()
    }

    private fun registerTimeReceiver() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        context.registerReceiver(timeReceiver, filter, null, handler)
    }

    private fun unregisterTimeReceiver() {
        context.unregisterReceiver(timeReceiver)
    }

    private fun updateTime() {
        if (visible) {
            // Moves the shared calendar to now so that formatTime and getDate both read the latest
            // moment.
            calendar.timeInMillis = System.currentTimeMillis()
            timeText = formatTime()
            for (listener in listeners) {
                listener.onUpdate()
            }
        }
    }

    private fun registerSettingsObserver() {
        // Registers only while the time receiver is registered; init calls start() first, so the
        // check passes there.
        if (registered) {
            val resolver = context.contentResolver
            val uri = Settings.System.getUriFor(Settings.System.TIME_12_24)
            resolver.registerContentObserver(uri, true, settingsObserver)
        }
    }

    private fun unregisterSettingsObserver() {
        val resolver = context.contentResolver
        resolver.unregisterContentObserver(settingsObserver)
    }

    private fun formatTime(): CharSequence {
        if (DemoMode.isDemoTime()) {
            return "20:27"
        }
        
        // A forced hour uses a fresh default-zone calendar with the minutes zeroed, and the live
        // calendar is left untouched. For example, forcedHour 10 with pattern "H:mm" gives
        // "10:00".
        val displayCalendar = if (forcedHour != null) {
            Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, forcedHour!!)
                set(Calendar.MINUTE, 0)
            }
        } else {
            this.calendar
        }
        
        var time: CharSequence = DateFormat.format(timePattern, displayCalendar)
        
        // The AM/PM marker is appended as its own span styled by clockTextAmPm, so "09:41" becomes
        // "09:41 PM". If the append throws UnsupportedOperationException, the builder keeps only
        // the time.
        if (showAmPm) {
            val builder = SpannableStringBuilder().append(time)
            try {
                builder.append(
                    " " + DateFormat.format("a", displayCalendar),
                    TextAppearanceSpan(context, R.style.clockTextAmPm),
                    0
                )
            } catch (e: UnsupportedOperationException) {
            }
            time = builder
        }
        
        return time
    }

    fun getDate(): CharSequence {
        // Reads the calendar as of the last update, so a hidden widget returns the date from when
        // it was last refreshed.
        return if (DemoMode.isDemoDate()) "Thu. Aug 30" else DateFormat.format(datePattern, calendar)
    }

    fun start() {
        if (!registered) {
            registered = true
            registerTimeReceiver()
            // Rebuilds the calendar in the default zone because timezone broadcasts are not
            // received while unregistered.
            setTimeZone(null)
        }
    }

    fun stop() {
        // The flag prevents unregisterReceiver from being called on a receiver that is not
        // registered, which Android rejects with IllegalArgumentException.
        if (registered) {
            unregisterTimeReceiver()
            registered = false
        }
    }

    fun cycleHourFormat() {
        // Toggles between a forced hour and the live time; the hour picked is the Android major
        // version from 5 to 10, for example 10 on Android 10 or newer.
        forcedHour = if (forcedHour != null) {
            null
        } else {
            when {
                DeviceConfig.isAndroidQ -> 10
                DeviceConfig.isAndroid9 -> 9
                DeviceConfig.isAndroid8 || DeviceConfig.isAndroid81 -> 8
                DeviceConfig.isAndroid7 || DeviceConfig.isAndroid71 -> 7
                DeviceConfig.isAndroid6 -> 6
                else -> 5
            }
        }
        // Refreshes at once, but only if the widget is visible.
        updateTime()
    }

    fun loadPreferences() {
        val prefs = host.preferences
        val locale = Locale.getDefault()
        // These values are read but not used here.
        prefs.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        prefs.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)

        is24Hour = DateFormat.is24HourFormat(context)
        // The suffix is possible only in 12-hour mode, and a preference can turn it off.
        showAmPm = !is24Hour && prefs.getBoolean("dralalio.launcher.key.SHOW_AM_PM", true)
        timePattern = DateFormat.getBestDateTimePattern(
            locale,
            if (is24Hour) "H:mm" else "hh:mm"
        )
            .replace("a", "")
            .replace(" ", "")
        datePattern = DateFormat.getBestDateTimePattern(locale, "EEE, MMMd")
    }

    fun addListener(listener: TickListener) {
        // Duplicates are ignored, so each listener gets one onUpdate per refresh.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    private fun setTimeZone(timeZoneId: String?) {
        // Replaces the calendar object rather than changing its zone; the new instance holds the
        // current time.
        calendar = if (timeZoneId != null) {
            Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
        } else {
            Calendar.getInstance()
        }
    }

    fun setVisible(visible: Boolean) {
        // Only a change of state acts, and becoming visible refreshes at once so that text from
        // the hidden period is replaced.
        if (this.visible != visible) {
            this.visible = visible
            if (visible) {
                updateTime()
            }
        }
    }

    override fun onSearchStarted(startTime: Long) {
        start()
        setVisible(true)
    }

    override fun onSearchStopped() {
        // The receiver is released before hiding, and ticks stop until the next onSearchStarted.
        stop()
        setVisible(false)
    }

    override fun dispose() {
        // Unregisters the settings observer first, then releases the time receiver through stop's
        // guard.
        unregisterSettingsObserver()
        stop()
    }

    private inner class SettingsObserver(handler: Handler) : ContentObserver(handler) {

        /**
         * Both overloads reload the patterns and the 24-hour flag and then refresh, so a 12/24
         * switch shows on the next visible update.
         */
        override fun onChange(selfChange: Boolean) {
            loadPreferences()
            updateTime()
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            loadPreferences()
            updateTime()
        }
    }
}
