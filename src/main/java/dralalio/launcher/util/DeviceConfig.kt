package dralalio.launcher.util

import android.os.Build
import dralalio.launcher.core.LauncherApplication

/**
 * Platform and device facts the launcher branches on. Most are Android version checks: the
 * feature named is available from that version on.
 */
object DeviceConfig {
    private val sdk get() = Build.VERSION.SDK_INT

    val isMarshmallowOrNewer get() = sdk >= Build.VERSION_CODES.M
    val isNougatOrNewer get() = sdk >= Build.VERSION_CODES.N
    val isOreoOrNewer get() = sdk >= Build.VERSION_CODES.O
    /**
     * isAndroidP and isAndroidQ mean that version or newer, unlike the exact checks below.
     */
    val isAndroidP get() = sdk >= Build.VERSION_CODES.P
    val isAndroidQ get() = sdk >= Build.VERSION_CODES.Q

    /** Version buckets used by the clock's forced-hour demo: one per major release. */
    val isAndroid9 get() = sdk == Build.VERSION_CODES.P
    val isAndroid8 get() = sdk == Build.VERSION_CODES.O
    val isAndroid81 get() = sdk == Build.VERSION_CODES.O_MR1
    val isAndroid7 get() = sdk == Build.VERSION_CODES.N
    val isAndroid71 get() = sdk == Build.VERSION_CODES.N_MR1
    val isAndroid6 get() = sdk == Build.VERSION_CODES.M

    /** Ranking smart replies and contextual actions. */
    val hasSmartReplies get() = sdk >= Build.VERSION_CODES.Q
    val hasIsGroupConversation get() = sdk >= Build.VERSION_CODES.P
    val isLocaleListSupported get() = sdk >= Build.VERSION_CODES.N
    val hasWallpaperPolicy get() = sdk >= Build.VERSION_CODES.N
    /** WallpaperManager colours and their change listener. */
    val hasWallpaperApi get() = sdk >= Build.VERSION_CODES.O_MR1
    val useColorsWatcher get() = hasWallpaperApi
    val hasManagedProfiles get() = sdk >= Build.VERSION_CODES.N
    /** LauncherApps shortcut queries and starts. */
    val supportsShortcuts get() = sdk >= Build.VERSION_CODES.N_MR1
    /** Pinned shortcuts through LauncherApps.PinItemRequest replace the install broadcast. */
    val hasNewShortcutApi get() = sdk >= Build.VERSION_CODES.O
    val hasPinItemRequest get() = hasNewShortcutApi
    val hasShortcutInstallApi get() = hasNewShortcutApi
    /** AudioManager.getDevices. */
    val supportsAudio get() = sdk >= Build.VERSION_CODES.M
    /**
     * GINGERBREAD is API 9, so this holds on any device new enough for the other checks.
     */
    val canApplyAsync get() = sdk >= Build.VERSION_CODES.GINGERBREAD
    /**
     * Constant, so the retry button is always shown.
     */
    val showRetryButton get() = true

    /** Devices with a small heap class. */
    val isLowEnd get() = Runtime.getRuntime().maxMemory() <= 128L * 1024 * 1024

    /**
     * The manufacturer name is compared without regard to case.
     */
    val IS_SAMSUNG get() = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    val IS_EMUI get() = LauncherUtil.isEmui()
    /**
     * Read from the application on every access.
     */
    val DEBUG get() = LauncherApplication.isDebuggable
}
