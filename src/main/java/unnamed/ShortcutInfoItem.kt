package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.SaveSystem

/**
 * Wraps a ShortcutInfo as a LauncherItem. Most properties are read from the shortcut on every
 * access, so they follow its current state.
 */
class ShortcutInfoItem(
    private val launcher: AppComponent,
    private val saveSystem: SaveSystem,
    private val shortcut: ShortcutInfo)
    : LauncherItem
{

    // The long label, empty when there is none.
    override val title: CharSequence
        get() = shortcut.longLabel ?: ""

    override val packageKey: String
        get() = shortcut.id

    // A null category set becomes an empty set, so callers never see null.
    override val categories: Set<String>
        get() = shortcut.categories ?: setOf()

    // The disabled message, empty when there is none.
    override val description: CharSequence
        get() = shortcut.disabledMessage ?: ""

    val isDeclaredInManifest: Boolean
        get() = shortcut.isDeclaredInManifest

    // Looked up on every access rather than cached.
    override val userSerial: Long
        get() = launcher.iconDatabase.serialNumberFor(shortcut.userHandle)

    override val isPinned: Boolean
        get() = shortcut.isPinned

    // Nothing in this class ever sets checked, so this is always false.
    val isChecked: Boolean
        get() = checked

    override val isEnabled: Boolean
        get() = shortcut.isEnabled

    override val packageName: String
        get() = shortcut.`package`

    // The short label, empty when there is none.
    override val label: CharSequence
        get() = shortcut.shortLabel ?: ""

    // Carries the shortcut's rank.
    override val flags: Int
        get() = shortcut.rank

    val isDynamic: Boolean
        get() = shortcut.isDynamic

    // Without a target activity, the class name is empty.
    override val component: ComponentName
        get() = shortcut.activity ?: ComponentName(shortcut.`package`, "")

    // Always empty. The shortcut's intents are never exposed through this item.
    override val intents: Array<Intent>
        get() = arrayOf()

    init {
        // The extras are read once on creation and not kept
        shortcut.extras
    }

    // The last-changed time of the shortcut, not an install time.
    override val installTime: Long
        get() = shortcut.lastChangedTimestamp

    // The icon is resolved through the save system for each requested size.
    fun getIcon(size: Int): Drawable? {
        return saveSystem.getShortcutIcon(shortcut, size)
    }

    private var checked: Boolean = false

    // A shortcut has no suspended, hidden or system state of its own.
    override val isSuspended: Boolean
        get() = false

    override val isHidden: Boolean
        get() = false

    override val isSystemItem: Boolean
        get() = false

    // An icon the platform cannot load is drawn as nothing.
    override fun getIconForDensity(density: Int): Drawable =
        getIcon(density) ?: ColorDrawable(Color.TRANSPARENT)

}
