/*
 * Screen for choosing a custom icon from one icon pack for a single item.
 * updateHSIListAndScrollbarAsync fills customIcons from the launcher's per-pack cache, loading on
 * the IO dispatcher on a miss, then builds one CustomIconItem per merged section entry.
 * startLoadingIcons relies on that load having run first. The picker it opens is given this
 * screen, which offers a drawable cache and applyIcon. Pause and resume switch the launcher's icon
 * loader off and on.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.util.LruCache
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.icon.IconPack
import dralalio.launcher.icon.IconSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelectCustomIconScreen(
        launcher: LauncherActivity,
        override val iconPack: IconPack,
        private val iconKey: ItemInfo
) : BaseScreen(launcher, 11), IconPickerHost {

    private var customIcons: List<IconSection> = ListSorter.empty()
    /**
     * The default sizeOf counts each entry as one, so at most 100 drawables are kept, least
     * recently used evicted first.
     */
    private val iconCache = LruCache<Int, Drawable>(100)

    override val isEnabled: Boolean = true

    override val editLabel: CharSequence = context.getText(R.string.app_options_edit_icon)

    override val title: CharSequence?
        get() = editLabel

    /** Focusing the toolbar's search field opens the icon search. */
    override fun hasSearchBar() = true

    /* Shows the icon picker; does nothing while no icons are loaded */
    fun startLoadingIcons() {
        if (customIcons.isEmpty()) {
            return
        }

        // This screen is passed as the picker's IconPickerHost.
        val picker = CustomIconPicker(launcher, iconPack, iconKey, customIcons, this)
        launcher.lifecycleHelper.showScreen(picker, false)
    }

    override fun cacheIcon(key: Int, drawable: Drawable) {
        iconCache.put(key, drawable)
    }

    override fun getCachedIcon(key: Int): Drawable? {
        return iconCache.get(key)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is SelectCustomIconScreen) {
            return false
        }
        // Equality extends BaseScreen's check with iconPack and iconKey, and hashCode combines the
        // same values so equal screens hash alike.
        if (!super.equals(other)) {
            return false
        }
        if (iconPack != other.iconPack) {
            return false
        }
        return iconKey == other.iconKey
    }

    override fun hashCode(): Int {
        return (super.hashCode() * 31 + iconPack.hashCode()) * 31 + iconKey.hashCode()
    }

    override fun saveIfChanged(): Boolean {
        // The item is pushed to scrollbarController with its isEditable flag only when the base
        // save reports a change.
        if (super.saveIfChanged()) {
            launcher.scrollbarController.put(iconKey, iconKey.isEditable())
            return true
        }

        return false
    }

    override fun applyIcon(drawable: Drawable) {
        // The drawable is stored first, then saveIfChanged runs and its result is ignored.
        launcher.iconPackManager.saveIcon(iconKey, drawable)
        saveIfChanged()
    }

    suspend fun loadCustomIcons(): List<IconSection> {
        // A cache miss loads on the IO dispatcher and stores the result per pack, so later updates
        // skip reloading.
        val icons = withContext(Dispatchers.IO) { iconPack.loadIcons() }
        launcher.customIconCache.put(iconPack, icons)
        return icons
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        customIcons = launcher.customIconCache.get(iconPack) ?: loadCustomIcons()
        // A null merge result leaves items empty through orEmpty.
        items = ListSorter.merge(customIcons)?.entries()?.map { section ->
            CustomIconItem(launcher, this, section)
        }.orEmpty()
    }

    /**
     * Section updates are ignored by this screen.
     */
    override fun onSectionsChanged(
            primary: List<ItemInfo>,
            secondary: List<ItemInfo>,
            ternary: List<ItemInfo>
    ) {

    }

    override fun onPause() {
        super.onPause()
        // The icon loader stays paused while this screen is paused, and onResume unpauses it after
        // the base resume.
        launcher.iconLoader.isPaused = true
    }

    override fun onResume() {
        super.onResume()
        launcher.iconLoader.isPaused = false
    }
}
