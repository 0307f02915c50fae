/*
 * Builds the appearance group of the settings and keeps its rows' summaries current. Four action
 * rows (icon pack, background mode, text mode and font) share this class as click handler, and
 * handleClick dispatches on the row's key. Four switches report their changes to the controller.
 * buildPreferences must run before getScreen, since it is what stores the screen. Each update
 * function sets a summary and then asks the row to rebind so the new text shows.
 */
package unnamed

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import dralalio.launcher.R
import dralalio.launcher.icon.IconPackManager
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.util.DeviceConfig

/**
 * The appearance group: icon pack, dark background and dark text modes, the custom font, round
 * icons and what the home screen hides.
 */
class AppearancePreferences(private val controller: SettingsController) : ActionPreference.ClickHandler {

    private val launcher = controller.launcher
    private val context = launcher.context

    /**
     * The row key is the icon pack manager's package key, which handleClick matches to open the
     * pack dialog.
     */
    private val iconPackPref = ActionPreference(IconPackManager.KEY_PACKAGE).apply {
        setTitle(R.string.pref_icon_pack)
        setIcon(R.drawable.ic_outline_brush_24px)
        setClickHandler(this@AppearancePreferences)
    }

    private val backgroundPref = ActionPreference(KEY_BACKGROUND_MODE).apply {
        setTitle(R.string.pref_background_color_mode)
        setIcon(R.drawable.ic_outline_wallpaper_24px)
        setClickHandler(this@AppearancePreferences)
    }

    private val textPref = ActionPreference(KEY_TEXT_MODE).apply {
        setTitle(R.string.pref_on_wallpaper_color_mode)
        setIcon(R.drawable.ic_outline_text_24px)
        setClickHandler(this@AppearancePreferences)
    }

    private val fontPref = ActionPreference(KEY_FONT).apply {
        setTitle(R.string.pref_custom_font)
        setIcon(R.drawable.ic_outline_text_24px)
        setClickHandler(this@AppearancePreferences)
    }

    private var screen: PreferenceScreen? = null

    fun buildPreferences(builder: PrefScreen.Builder) {
        val group = PrefScreen.Builder(builder, "key_appearance")
        group.setTitle(R.string.pref_category_appearance)
        group.setIcon(R.drawable.ic_outline_brush_24px)
        group.addPreference(iconPackPref)
        group.addPreference(backgroundPref)
        group.addPreference(textPref)
        group.addPreference(fontPref)
        group.addPreference(switch("dralalio.launcher.key.USE_ROUND_ICONS", R.string.pref_round_icons))
        group.addPreference(switch("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", R.string.pref_hide_scrollbar_home))
        group.addPreference(switch("dralalio.launcher.key.HIDE_STATUS_BAR", R.string.pref_hide_status_bar))
        group.addPreference(switch("dralalio.launcher.key.SHOW_BATTERY", R.string.pref_show_battery))
        // Summaries are filled before the group is built, so the rows show current values when
        // first displayed.
        updateIconPackSummary()
        updateBackgroundMode()
        updateTextMode()
        updateFontSummary()
        // The built screen is both kept for getScreen and added to the parent builder.
        builder.add(group.build().also { screen = it })
    }

    /**
     * Each switch reports its toggles to the controller, not to this class.
     */
    private fun switch(key: String, title: Int) = SwitchPreference(key).apply {
        titleRes = title
        checkedChangeListener = controller
    }

    /** The appearance screen; only valid after [buildPreferences]. */
    fun getScreen(): PreferenceScreen = screen!!

    /** Reads the chosen icon pack again and reloads every app icon. */
    fun reloadIconPack() {
        launcher.iconPackManager.reloadIconPack()
    }

    fun updateIconPackSummary() {
        // Falls back to the default label when no pack label is stored.
        val label = launcher.preferences.getString(IconPackManager.KEY_LABEL, null)
        iconPackPref.setSummary(label ?: context.getString(R.string.icon_pack_default))
        iconPackPref.requestRebind()
    }

    fun updateBackgroundMode() {
        val themes = launcher.themeManager
        // The label array depends on the Android version (Q, then P, then the default), while the
        // value array stays the same for all three.
        val names = when {
            DeviceConfig.isAndroidQ -> R.array.background_theme_mode_string_q
            DeviceConfig.isAndroidP -> R.array.background_theme_mode_string_p
            else -> R.array.background_theme_mode_string
        }
        backgroundPref.setSummary(themes.getStringFromArray(themes.darkBackgroundMode, names, R.array.background_theme_mode_value))
        backgroundPref.requestRebind()
    }

    fun updateTextMode() {
        val themes = launcher.themeManager
        textPref.setSummary(themes.getStringFromArray(themes.darkTextMode, R.array.text_theme_mode_string, R.array.text_theme_mode_value))
        textPref.requestRebind()
    }

    fun updateFontSummary() {
        fontPref.setSummary(launcher.fontManager.fontName)
        fontPref.requestRebind()
    }

    override fun handleClick(item: ActionPreference, group: PreferencesAdapter.ViewHolder): Boolean {
        // Without an Activity context no dialog can be shown, so the click is dropped.
        val activity = group.itemView.context as? Activity ?: return false
        when (item.key) {
            IconPackManager.KEY_PACKAGE -> showIconPackDialog(activity)
            KEY_BACKGROUND_MODE -> launcher.themeManager.showBackgroundDialog(activity)
            KEY_TEXT_MODE -> launcher.themeManager.showDarkTextDialog(activity)
            // The screen picks the font file, which needs the activity's result.
            KEY_FONT -> controller.pendingKeys.setPendingValue(KEY_FONT)
        }
        // False in every case, so no click rebinds the row through this return; the update
        // functions request the rebind instead.
        return false
    }

    /** Lists the installed icon packs after the apps' own icons; the chosen one is checked. */
    private fun showIconPackDialog(activity: Activity) {
        val manager = launcher.iconPackManager
        val packs = manager.getInstalledIconPacks()
        val names = listOf(context.getString(R.string.icon_pack_default)) + packs.map { it.label }
        // Position 0 is the default entry, so pack positions are shifted by one. When the current
        // pack is not in the list, indexOf gives -1 and the default row is checked. Example: a
        // current pack at list index 2 checks row 3.
        val selected = packs.indexOf(manager.iconPack) + 1
        AlertDialog.Builder(activity)
            .setTitle(R.string.pref_icon_pack)
            .setSingleChoiceItems(names.toTypedArray(), selected) { dialog, index ->
                dialog.dismiss()
                // Row 0 clears the pack by passing null; any other row maps back to packs[index -
                // 1].
                manager.setIconPack(if (index == 0) null else packs[index - 1])
            }
            .show()
    }

    companion object {
        const val KEY_BACKGROUND_MODE = "dralalio.launcher.key.DARK_BACKGROUND_MODE"
        const val KEY_TEXT_MODE = "dralalio.launcher.key.DARK_TEXT_MODE"
        const val KEY_FONT = "key_custom_font"
    }
}
