/*
 * Models a saved launcher shortcut built from a SaveEntry. Construction fixes the shortcut id and
 * then binds the entry. Binding loads the icon, copies the action and flag bits, passes the
 * display fields to ItemInfo, and parses the newline-separated intent URIs. launch refuses
 * disabled entries and otherwise dispatches on action: it starts a LauncherApps shortcut, starts
 * activities directly, forwards an intent through the activity's tasks, or hands the click to the
 * shortcut manager.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.icon.IconDecoder
import dralalio.launcher.savesystem.sql.IntPair
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.sesame.IconDrawable
import dralalio.launcher.sesame.LetterIconDrawable
import dralalio.launcher.util.DeviceConfig
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.IconResolver
import dralalio.launcher.util.NotificationKey
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtils
import java.net.URISyntaxException

/**
 * Entry that describes a saved shortcut
 */
class SavedShortcutItem(component: AppComponent, entry: SaveEntry) :
    ItemInfo(component, NotificationKey(component, entry.packageName, entry.user), IntPair(entry.rank, 2)) {
    /** The entry last bound; its id is this item's id. */
    var entry: SaveEntry = entry
        private set
    /**
     * This bit field is copied from the entry on every bind: 0x02 makes isDynamic true, 0x08
     * disables launching, and 0x40 makes isEditable true.
     */
    var flags = 0
        private set
    /**
     * Selects the launch branch (0 to 3); any other value makes launch throw SwitchCaseException.
     */
    var action = 0
        private set
    /**
     * Fixed at construction; bind rejects any entry whose shortcutId differs.
     */
    val shortcutId: String

    /**
     * Replaced only when the bound entry has a non-empty intentUris, so a rebind with empty URIs
     * keeps the previous intents.
     */
    private var intents: Array<Intent> = emptyArray()

    private var enabled = true

    override fun isEditable(): Boolean =
        (flags and 0x40) == 0x40

    override val isPinned: Boolean
        get() = isDraggable()

    val isDynamic: Boolean
        get() = (flags and 2) == 2

    val key: NotificationKey
        get() = notificationKey

    /** Serial number of the shortcut's user. */
    val user: Long
        get() = entry.user

    /**
     * Re-reads the entry by record.first from the cache DAO and builds its icon. A missing entry,
     * or any exception during the lookup or the loading, yields null.
     */
    override val defaultIcon: Drawable?
        get() {
            try {
                val entry = launcher.database.cacheDao.getSavedEntry(record.first)
                if (entry != null) {
                    return loadIcon(entry)
                }
            } catch (e: Exception) {
                // ignore
            }
            return null
        }

    override fun toString() = "Hg/l3gm+ZuAGdVIL(${super.toString()} Pg/l3gm+ZuAGfw='$shortcutId')"

    /**
     * Tries sources in order and returns the first that succeeds: the icon URI, then a black
     * search glyph when bit 0x100 is set, then the stored icon bytes, then a letter icon, and
     * finally a black link glyph. It returns null if a needed glyph resource cannot be loaded.
     */
    fun loadIcon(entry: SaveEntry): Drawable? {
        // The first two sources apply only when bit 0x40 is clear; for example, flags 0x140 skip
        // both the URI and the search glyph and go straight to the icon bytes.
        if ((entry.flags and 0x40) != 0x40) {
            val uri = entry.iconUri
            if (uri != null) {
                IconResolver.getIconDrawable(
                    context,
                    Uri.parse(uri),
                    entry.title
                ) { Color.BLACK }?.let { return it }
            }
            if ((entry.flags and 0x100) == 0x100) {
                return IconDrawable(
                    context,
                    context.getDrawable(R.drawable.ic_outline_search_24dp) ?: return null,
                    Color.BLACK
                )
            }
        }
        // Bytes that fail to decode fall through to the letter icon.
        entry.iconBytes?.let { data ->
            IconDecoder.decode(data)?.let { return it }
        }
        // If no first letter is found, the link glyph is used instead.
        return firstLetter(entry.title)?.let {
            LetterIconDrawable(context, it)
        } ?: return IconDrawable(
            context,
            context.getDrawable(R.drawable.ic_baseline_link_24px) ?: return null,
            Color.BLACK
        )
    }

    fun bind(entry: SaveEntry) {
        // Throws IllegalArgumentException on a mismatch, so an item never rebinds to a different
        // shortcut.
        require(shortcutId == entry.shortcutId) { "Shortcut id doesn't match" }
        val icon = loadIcon(entry)
        this.entry = entry

        action = entry.action
        flags = entry.flags
        super.bind(
            entry.rank,
            entry.title,
            entry.itemType,
            icon,
            0,
            ScrollSection.fromType(entry.itemType),
            entry.containerId,
            0
        )

        // Bit 0x08 disables the item; for example, flags 0x48 set enabled to false, so launch
        // shows the shortcut error instead of starting anything.
        enabled = ((entry.flags and 8) == 8).not()

        if (entry.intentUris.length > 0) {
            // Lines that fail to parse are dropped. FLAG_ACTIVITY_NEW_TASK is added only to the
            // intent from the first line, so if that line fails to parse, no intent gets the flag.
            intents =
                splitLines(entry.intentUris, arrayOf("\n")).mapIndexedNotNull { i, uri ->
                    try {
                        Intent.parseUri(uri, 0).also { intent ->
                            if (i == 0) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    } catch (e: URISyntaxException) {
                        null
                    }
                }.toTypedArray()
        }
    }

    override fun launch(activity: LauncherActivity, view: View?, options: ItemOptions?, bundle: Bundle?) {
        if (enabled.not()) {
            activity.tasks.showShortcutError(this)
            return
        }

        when (action) {
            // Action 0 starts the shortcut only where LauncherApps shortcuts exist (Android 7.1 and
            // newer); on older versions the tap does nothing.
            0 -> if (DeviceConfig.supportsShortcuts) {
                // openItem runs only when startShortcut reports success; if the key carries no
                // user, the icon database's user is used.
                if (activity.tasks.startShortcut(
                        notificationKey.packageName,
                        shortcutId,
                        view?.let { ViewUtils.viewBounds(it) },
                        ViewUtils.bundleFor(view),
                        notificationKey.user ?: activity.iconDatabase.user
                    )
                ) openItem(activity, options)
            }

            1 -> {
                try {
                    // A single intent goes through makeIntent, and several are started together as
                    // an array. Any exception is printed and reported, and openItem is then
                    // skipped.
                    if (intents.size == 1) {
                        ActivityLauncher.startActivity(context, makeIntent(intents), bundle)
                    } else {
                        ActivityLauncher.startActivity(context, intents, bundle)
                    }
                    openItem(activity, options)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    ErrorReporter.reportFailure(context)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorReporter.reportFailure(context)
                }
            }

            2 -> {
                if (intents.isEmpty()) {
                    ErrorReporter.report(context, RuntimeException("no intent found"))
                }
                activity.tasks.forwardIntent(makeIntent(intents))
                openItem(activity, options)
            }

            3 -> {
                // A null view throws NullPointerException here.
                activity.shortcutManager.handleClick(this, view!!)
            }

            else -> throw SwitchCaseException(action)
        }
    }

    /**
     * Runs after the property initializers, so intents and enabled already hold their defaults.
     * shortcutId must be assigned before bind because bind checks it.
     */
    init {
        shortcutId = entry.shortcutId
        bind(entry)
    }
}

/** The name the item index keeps saved shortcuts under. */
typealias DynamicShortcut = SavedShortcutItem
