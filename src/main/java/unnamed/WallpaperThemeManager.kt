/*
 * Keeps the home screen's theme in step with the wallpaper and with the user's chosen modes, all
 * of which are stored in shared preferences. From those values it sets AppCompat's app-wide night
 * mode and a resolved dark-text flag, and it offers colours through LiveData. A wallpaper check
 * runs WallpaperUpdate on the IO dispatcher inside the launcher's coroutine scope. When that check
 * returns a result, it stores the new id, colours and flags in one edit, reapplies the modes whose
 * stored flag changed, and then sets currentColors. Kotlin runs the two init blocks and the
 * currentColors initializer in textual order, so the colours exist before the second block posts
 * them.
 */
package unnamed

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.IBinder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.Disposable
import dralalio.launcher.util.DeviceConfig
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.RtlHelper
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Passes itself to launcher.addListener during construction. The context, the preferences and the
 * WallpaperManager are all taken from the launcher component.
 */
open class WallpaperThemeManager(val launcher: AppComponent) : Disposable {
    private val context: Context = launcher.context
    private val prefs: SharedPreferences = launcher.preferences

    /**
     * Chooses the Black variant in every style getter below. It is read from preferences only in
     * loadBlackThemePref, so a changed preference takes effect only after that method is called
     * again.
     */
    private var useBlackTheme = true
    /**
     * Holds the resolved text flag and is written only by applyDarkTextMode. In mode 0 it copies
     * the stored wallpaper flag.
     */
    private var darkText = false

    val colorsLiveData = MutableLiveData<WallpaperColors2>()
    /**
     * Receives every value assigned to currentColors, including values that the setter does not
     * post to colorsLiveData.
     */
    private val pendingColorsLiveData = MutableLiveData<WallpaperColors2>()

    val wallpaperManager: WallpaperManager = WallpaperManager.getInstance(context)

    /**
     * The order matters here: the black-theme flag is loaded first, then night mode is set from
     * the stored mode, then darkText is resolved from darkTextMode.
     */
    init {
        launcher.addListener(this)
        loadBlackThemePref()
        applyNightMode()
        applyDarkTextMode(darkTextMode)
    }

    /**
     * When DeviceConfig.hasWallpaperPolicy is false, the WallpaperManager is not asked and setting
     * a wallpaper counts as allowed.
     */
    private fun isWallpaperSetAllowed() =
            !DeviceConfig.hasWallpaperPolicy || wallpaperManager.isSetWallpaperAllowed

    private fun readDarkBackground() =
        prefs.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", false)

    // Background mode: 0 = follow the wallpaper, 1 = light, 2 = dark
    private fun applyNightMode() {
        // Example: in mode 0, with the stored dark-background flag false and
        // DeviceConfig.isAndroidP true, the result is MODE_NIGHT_FOLLOW_SYSTEM; without isAndroidP
        // it is MODE_NIGHT_NO. Any mode outside 0 to 2 throws SwitchCaseException.
        val mode = when (darkBackgroundMode) {
            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            0 -> {
                if (readDarkBackground()) AppCompatDelegate.MODE_NIGHT_YES
                else {
                    if (DeviceConfig.isAndroidP) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    else AppCompatDelegate.MODE_NIGHT_NO
                }
            }
            else -> throw SwitchCaseException(darkBackgroundMode)
        }

        AppCompatDelegate.setDefaultNightMode(mode)
    }

    private fun readDarkText() = prefs.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", false)

    /**
     * Returns -1 until an update has stored an id. The value is passed to WallpaperUpdate as the
     * last known id.
     */
    private val wallpaperId get() =
        prefs.getInt("dralalio.launcher.key.WALLPAPER_ID", -1)

    /**
     * Uses the colours saved in preferences when fromPreferences gives a value, and falls back to
     * fromContext when it returns null.
     */
    var currentColors = WallpaperColors2.fromPreferences(prefs) ?:
            WallpaperColors2.fromContext(context)
            set(value) {
                // shouldPost is true only when the public LiveData still shows the previous value.
                // If a different value was posted through postColorsIfChanged, the new colours are
                // stored and go to the pending stream but are not posted.
                val shouldPost = colorsLiveData.value == field
                field = value
                pendingColorsLiveData.value = value
                if (shouldPost) postColorsIfChanged(value)
            }

    init {
        // Observers get the stored colours at once, and from then on every new value; the first
        // wallpaper check (and with it the colours watcher) starts here.
        postColorsIfChanged(currentColors)
        onWallpaperChanged()
    }

    /**
     * Skips the write when the value equals the current one, so observers never receive the same
     * colours twice in a row.
     */
    fun postColorsIfChanged(value: WallpaperColors2) {
        if (value != colorsLiveData.value) {
            colorsLiveData.value = value
        }
    }

    open fun onWallpaperChanged() = checkWallpaperUpdate(false)

    /**
     * The last id is read on the calling thread before the coroutine starts. If fetch returns
     * null, nothing is written or reapplied.
     */
    fun checkWallpaperUpdate(force: Boolean) {
        val lastId = wallpaperId
        launcher.launch {
            val update = withContext(Dispatchers.IO) {
                WallpaperUpdate(this@WallpaperThemeManager, context, force, lastId).fetch()
            }

            if (update != null) {
                // The id, the colours and both flags go into one editor and are saved with a
                // single apply.
                val editor = prefs.edit()
                editor.putInt("dralalio.launcher.key.WALLPAPER_ID", update.wallpaperId)
                update.colors.saveTo(editor)

                val darkBackground = readDarkBackground()
                // Each flag is compared with its stored value, so night mode and text mode are
                // reapplied only when that flag actually differs.
                val darkBackgroundChanged = darkBackground != update.darkBackground
                if (darkBackgroundChanged) {
                    editor.putBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", update.darkBackground)
                }

                val darkText = readDarkText()
                val darkTextChanged = darkText != update.darkText
                if (darkTextChanged) {
                    editor.putBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", update.darkText)
                }

                // apply updates the in-memory preferences at once, and applyNightMode and
                // darkTextMode read their values back from those preferences, so this call must
                // come first.
                editor.apply()

                if (darkBackgroundChanged) {
                    applyNightMode()
                }
                if (darkTextChanged) {
                    applyDarkTextMode(darkTextMode)
                    launcher.sessionTracker.refresh()
                }

                // Colours are assigned last, after the theme flags are settled. The setter then
                // decides whether to post them.
                currentColors = update.colors
            }
        }
    }

    fun loadBlackThemePref() {
        useBlackTheme = prefs.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false)
    }

    /**
     * Disposal only calls the onDispose hook. In this class the hook does nothing, and subclasses
     * may override it.
     */
    override fun dispose() = onDispose()

    protected open fun onDispose() = Unit

    fun openWallpaperPicker(activity: Activity) {
        // When wallpaper changes are not allowed, shows a toast and starts nothing.
        if (!isWallpaperSetAllowed()) {
            Toast.makeText(context, R.string.msg_disabled_by_admin, Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(Intent.ACTION_SET_WALLPAPER)
                .putExtra("com.android.launcher3.WALLPAPER_OFFSET",
                        if (RtlHelper.isRtl()) 1 else 0)
        // The resource package is targeted only when it is non-empty and installed; otherwise any
        // handler of ACTION_SET_WALLPAPER can answer.
        val packageName = context.getString(R.string.wallpaper_picker_package)
        if (!TextUtils.isEmpty(packageName) && LauncherUtil.isPackageInstalled(context, packageName)) {
            intent.setPackage(packageName)
        }
        intent.sourceBounds = computeSourceBounds(activity)

        val options = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_bottom, R.anim.slide_out_top)
            .toBundle()

        try {
            // The intent is started through context rather than through the activity, so the
            // new-task flag is added. If no handler is found, the package is cleared and a chooser
            // is tried; if that also fails, a toast is shown and a warning is logged.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
        } catch (e: ActivityNotFoundException) {
            try {
                intent.setPackage(null)
                context.startActivity(
                        Intent.createChooser(intent, context.getString(R.string.wallpaper_button_text))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        options
                )
            } catch (e1: ActivityNotFoundException) {
                Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
                Timber.w("No activity found to handle %s", intent.toString())
            }
        }
    }

    val settingsTheme: Int
        get() = if (useBlackTheme) R.style.SettingsTheme_Black else R.style.SettingsTheme

    val isDarkText get() = darkText

    val darkTextMode get() =
        prefs.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0)

    /**
     * Picks one of four styles. For example, with the black theme on and dark text on, the result
     * is BaseHomeTheme_Extras_Colors_DarkText_Black.
     */
    val theme: Int
        get() = if (useBlackTheme) {
            when {
                isDarkText -> R.style.BaseHomeTheme_Extras_Colors_DarkText_Black
                else -> R.style.BaseHomeTheme_Extras_Colors_Black
            }
        } else {
            when {
                isDarkText -> R.style.BaseHomeTheme_Extras_Colors_DarkText
                else -> R.style.BaseHomeTheme_Extras_Colors
            }
        }

    val detailsTheme: Int
        get() = if (useBlackTheme) R.style.DetailsTheme_Black else R.style.DetailsTheme

    val darkBackgroundMode get() =
        prefs.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0)

    fun suggestWallpaperDimensions() {
        // Measures the real display size and suggests it on the IO dispatcher. Any exception is
        // passed to ErrorReporter instead of being thrown.
        launcher.launch(Dispatchers.IO) {
            val windowManager =
                    context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getRealSize(size)

            try {
                wallpaperManager.suggestDesiredDimensions(size.x, size.y)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }
    }

    fun getIntFromArray(index: Int, arrayId: Int) =
            context.resources.getIntArray(arrayId)[index]

    /**
     * Finds the position of value in valuesId, then reads the string at that same position in
     * arrayId, so the two arrays must be parallel. The TypedArray is recycled after the read.
     */
    fun getStringFromArray(value: Int, arrayId: Int, valuesId: Int): String? {
        val array = context.resources.obtainTypedArray(arrayId)
        val result = array.getString(indexOfArrayValue(value, valuesId))
        array.recycle()
        return result
    }

    /**
     * Returns the first matching index, so duplicates resolve to the earliest one; returns -1 when
     * the value is absent. Example: 2 in [0, 1, 2] gives 2.
     */
    fun indexOfArrayValue(value: Int, arrayId: Int): Int {
        val array = context.resources.getIntArray(arrayId)
        array.forEachIndexed { index, item ->
            if (item == value) {
                return index
            }
        }

        return -1
    }

    // Text mode: 0 = follow the wallpaper, 1 = light text, 2 = dark text
    private fun applyDarkTextMode(mode: Int) {
        darkText = when (mode) {
            2 -> true
            1 -> false
            0 -> readDarkText()
            else -> throw SwitchCaseException(mode)
        }
    }

    /**
     * The dialog opens at the current mode. A new pick is resolved, stored and applied, and the
     * session tracker is refreshed only if the resolved flag flipped. Example: mode 0 with the
     * stored flag true, then picking 2, leaves darkText true, so no refresh happens.
     */
    fun showDarkTextDialog(activity: Activity) {
        val mode = darkTextMode
        val selection = indexOfArrayValue(mode, R.array.text_theme_mode_value)
        val builder = DialogBuilder(activity)
        builder.title(R.string.pref_on_wallpaper_color_mode)
        builder.buildListChoice(R.array.text_theme_mode_string, initialSelection = selection) { _, index, _ ->
            val darkText = isDarkText
            val newMode = getIntFromArray(index, R.array.text_theme_mode_value)
            if (mode != newMode) {
                applyDarkTextMode(newMode)
                prefs.edit().putInt("dralalio.launcher.key.DARK_TEXT_MODE", newMode).apply()
                if (darkText != isDarkText) {
                    launcher.sessionTracker.refresh()
                }
            }
        }
        builder.show()
    }

    fun showBackgroundDialog(activity: Activity) {
        val mode = darkBackgroundMode
        val selection = indexOfArrayValue(mode, R.array.background_theme_mode_value)

        val builder = DialogBuilder(activity)
        builder.title(R.string.pref_background_color_mode)
        if (DeviceConfig.isAndroidQ) {
            builder.message(
                text = activity.getString(
                    R.string.background_color_several_summary,
                    activity.getString(R.string.background_color_several)
                )
            )
        }
        // Only the labels depend on the SDK level; the chosen index is always mapped through
        // background_theme_mode_value.
        val array = when {
            DeviceConfig.isAndroidQ -> R.array.background_theme_mode_string_q
            DeviceConfig.isAndroidP -> R.array.background_theme_mode_string_p
            else -> R.array.background_theme_mode_string
        }
        builder.buildListChoice(array, initialSelection = selection) { _, index, _ ->
            val newMode = getIntFromArray(index, R.array.background_theme_mode_value)
            if (mode != newMode) {
                // The mode is saved before applyNightMode because that method reads
                // darkBackgroundMode back from preferences.
                prefs.edit().putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", newMode).apply()
                applyNightMode()
            }
        }
        builder.show()
    }

    fun sendTapToWallpaper(token: IBinder, point: Point) {
        // Forwards the point as COMMAND_TAP with z set to 0 and no extras.
        wallpaperManager.sendWallpaperCommand(token, WallpaperManager.COMMAND_TAP, point.x,
                point.y, 0, null)
    }

    fun onWindowToken(token: IBinder) {
        try {
            // Sets the x offset to 0 and the y offset to 0.5, and any exception from the call is
            // dropped.
            wallpaperManager.setWallpaperOffsets(token, .0f, .5f)
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * Callers get a WallpaperColorsWatcher when DeviceConfig.useColorsWatcher is set, and the
         * base class otherwise.
         */
        fun getInstance(launcher: AppComponent): WallpaperThemeManager = if (DeviceConfig.useColorsWatcher) {
            WallpaperColorsWatcher(launcher)
        } else {
            WallpaperThemeManager(launcher)
        }

        fun isDarkMode(context: Context): Boolean {
            val resources = context.resources
            // Masks uiMode, so this is true only when the night bits equal UI_MODE_NIGHT_YES; NO
            // and UNDEFINED both give false.
            return resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }

        /**
         * Covers the whole display from the origin, using the default display's metrics. The
         * result is passed as the intent's source bounds.
         */
        private fun computeSourceBounds(activity: Activity): Rect {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            return Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
    }
}
