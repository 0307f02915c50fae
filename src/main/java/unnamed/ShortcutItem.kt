package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.SaveSystem

/**
 * Wraps a ShortcutInfo as ShortcutData. Most properties are read from the shortcut on every
 * access, so they follow its current state.
 */
class ShortcutItem(
    private val launcher: AppComponent,
    private val settings: SaveSystem,
    private val shortcut: ShortcutInfo)
    : ShortcutData
{

    override val longLabel: CharSequence
        get() = shortcut.longLabel

    override val id: String
        get() = shortcut.id

    // A null category set becomes an empty set, so callers never see null.
    override val categories: Set<String>
        get() = shortcut.categories ?: setOf()

    override val disabledMessage: CharSequence
        get() = shortcut.disabledMessage

    override val isDeclaredInManifest: Boolean
        get() = shortcut.isDeclaredInManifest

    // Looked up on every access rather than cached.
    override val userSerial: Long
        get() = launcher.iconDatabase.serialNumberForUser(shortcut.userHandle)

    override val isPinned: Boolean
        get() = shortcut.isPinned

    // Nothing in this class ever sets checked, so this is always false.
    override val isChecked: Boolean
        get() = checked

    override val isEnabled: Boolean
        get() = shortcut.isEnabled

    override val `package`: String
        get() = shortcut.`package`

    override val shortLabel: CharSequence
        get() = shortcut.shortLabel

    override val rank: Int
        get() = shortcut.rank

    override val isDynamic: Boolean
        get() = shortcut.isDynamic

    override val activity: ComponentName?
        get() = shortcut.activity

    // Always empty. The shortcut's intents are never exposed through this item.
    override val intents: Array<Intent>
        get() = arrayOf()

    init {
        // The extras are read once on creation and not kept
        shortcut.extras
    }

    override val lastChangedTimestamp: Long
        get() = shortcut.lastChangedTimestamp

    // The icon is resolved through the save system for each requested size.
    override fun getIcon(size: Int): Drawable? {
        return settings.getShortcutIcon(shortcut, size)
    }

    private var checked: Boolean = false

}
