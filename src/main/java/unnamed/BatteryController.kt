/*
 * Tracks the battery level as a percentage and tells the glance controller when it changes. The
 * constructor reads the sticky battery broadcast, subscribes to the session tracker and registers
 * the receiver. Search start and stop then register and unregister the receiver, and stop() undoes
 * both. Each received intent goes through update, which converts it with readInfo and calls
 * notifyListeners only when the level differs from batteryInfo.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Battery level for the glance. The battery broadcast is received only while the home session
 * runs; each change of level notifies the glance listeners.
 */
class BatteryController(
    private val controller: GlanceController,
    private val sessionTracker: SessionTracker,
    private val context: Context
) {

    /**
     * Equality by level alone lets update skip notifications for broadcasts that change only other
     * battery extras.
     */
    class BatteryInfo(val level: Int) {
        override fun equals(other: Any?): Boolean =
            other is BatteryInfo && other.level == level

        override fun hashCode(): Int = level
    }

    var batteryInfo: BatteryInfo? = null
        private set

    /**
     * Guards register and unregister so that repeated session events neither register twice nor
     * unregister a receiver the platform no longer holds, which would throw.
     */
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            update(intent)
        }
    }

    private val sessionListener = object : SearchStateListener {
        override fun onSearchStarted(time: Long) {
            register()
        }

        override fun onSearchStopped() {
            unregister()
        }
    }

    init {
        // The sticky broadcast gives the current level at once, before any change arrives.
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { readInfo(it) }?.let {
            batteryInfo = it
        }
        sessionTracker.addListener(sessionListener)
        // This registration also passes the sticky intent to update, but batteryInfo already holds
        // that level, so no notification is sent.
        register()
    }

    private fun register() {
        if (!registered) {
            registered = true
            context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { update(it) }
        }
    }

    private fun unregister() {
        if (registered) {
            registered = false
            context.unregisterReceiver(receiver)
        }
    }

    private fun readInfo(intent: Intent): BatteryInfo? {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // A missing level defaults to -1 and a zero scale would divide by zero, so both yield null
        // and leave batteryInfo unchanged.
        if (level < 0 || scale <= 0) {
            return null
        }
        // Scaled to percent with integer division: level 45 of scale 50 gives 90, and level 1 of
        // scale 3 gives 33.
        return BatteryInfo(level * 100 / scale)
    }

    private fun update(intent: Intent) {
        val info = readInfo(intent) ?: return
        if (info != batteryInfo) {
            batteryInfo = info
            controller.notifyListeners()
        }
    }

    fun stop() {
        unregister()
        sessionTracker.removeListener(sessionListener)
    }
}
