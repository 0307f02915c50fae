package dralalio.launcher.util

import android.os.Build
import dralalio.launcher.core.AppComponent
import java.util.Locale

/**
 * A utility class to determine if anything in the system state has changed. This includes the
 * system locale, the launcher version and the OS version.
 */
class SystemStateTracker(private val launcher: AppComponent) {
    /**
     * Computed once at construction, so a change after that is not seen by this instance.
     */
    private val state = computeState()

    /**
     * The trailing "-1" is part of the key, so changing it makes every saved state read as
     * changed.
     */
    private fun computeState(): String {
        val locales =
            if (DeviceConfig.isLocaleListSupported) {
                launcher.context.resources.configuration.locales.toLanguageTags()
            } else {
                Locale.getDefault().toString()
            }
        val version = launcher.settingsStore.version
        val os = Build.VERSION.SDK_INT
        return "$locales-$version-$os-1"
    }

    /**
     * Returns true if the system state has changed, or if it is not known.
     */
    fun hasSystemStateChanged(): Boolean =
        state != launcher.preferences.getString("dralalio.launcher.key.SYSTEM_STATE", null)

    /**
     * Updates the state in shared preferences if it has changed.
     */
    fun saveSystemState() {
        // Skips the write when the stored value already matches.
        if (!hasSystemStateChanged()) {
            return
        }
        launcher.preferences
            .edit()
            .putString("dralalio.launcher.key.SYSTEM_STATE", state)
            .apply()
    }

    /**
     * Keeps track of the last time the database was updated.
     */
    companion object {
        /**
         * A stored 0 counts as never set; on first call the current time is stored and returned,
         * so this never returns 0.
         */
        fun getLastUpdatedDbTime(launcher: AppComponent): Long =
            launcher.preferences
                .getLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", 0L)
                .takeIf { it != 0L } ?:
            updateLastUpdatedDbTime(launcher)

        /**
         * apply() writes to disk asynchronously, while the returned time is available at once.
         */
        fun updateLastUpdatedDbTime(launcher: AppComponent): Long =
            System.currentTimeMillis().also {
                launcher.preferences
                    .edit()
                    .putLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", it)
                    .apply()
            }
    }
}
