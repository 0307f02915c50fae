package dralalio.launcher.savesystem

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.IconEncoder
import dralalio.launcher.util.ComponentKey
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import unnamed.LauncherItem
import unnamed.QueryMatcher
import unnamed.SaveEntry
import unnamed.ShortcutInfoItem

/**
 * Builds the saved-shortcut rows (SaveEntry). Actions: 0 a platform shortcut, started through
 * LauncherApps; 1 legacy intents started directly; 2 an intent started through Sesame; 3 the
 * shortcut menu. The item type is the title as search matches it, which also gives the section.
 */
object SaveEntryFactory {
    // Flag bits of a saved shortcut, as SavedShortcutItem reads them.
    private const val FLAG_DYNAMIC = 0x2
    private const val FLAG_DISABLED = 0x8
    private const val FLAG_NOT_PLATFORM = 0x20

    private const val SESAME_PACKAGE = "ninja.sesame.app.edge"

    /** A platform shortcut; null when it has no label to show. */
    fun create(launcher: AppComponent, matcher: QueryMatcher, item: LauncherItem, pinned: Boolean): SaveEntry? {
        // The label is used, or else the title. When both are blank, no row is made.
        val title = item.label.toString().ifBlank { item.title.toString() }
        if (title.isBlank()) return null
        var flags = 0
        // Only a ShortcutInfoItem can mark a shortcut as dynamic.
        if (item is ShortcutInfoItem && item.isDynamic) flags = flags or FLAG_DYNAMIC
        if (!item.isEnabled) flags = flags or FLAG_DISABLED
        // The icon is drawn at the screen's density, so the stored bytes match the size shown.
        val density = launcher.context.resources.displayMetrics.densityDpi
        // Example key: package "com.example", shortcut id "compose" and user 0 give
        // "com.example/compose/0". The pinned bit is set afterwards through setPinned, so creation
        // and later toggles set it the same way.
        return SaveEntry(
            key = keyOf(item.packageName, item.packageKey, item.userSerial),
            packageName = item.packageName,
            user = item.userSerial,
            shortcutId = item.packageKey,
            title = title,
            itemType = matcher.normalize(title),
            flags = flags,
            action = 0,
            className = item.component.className,
            iconBytes = encode(item.getIconForDensity(density)),
        ).also { setPinned(it, pinned) }
    }

    fun setPinned(entry: SaveEntry, pinned: Boolean) {
        // Only the pinned bit changes; all other flags are kept.
        entry.flags = if (pinned) entry.flags or SaveEntry.FLAG_PINNED else entry.flags and SaveEntry.FLAG_PINNED.inv()
    }

    /**
     * A legacy shortcut from a create-shortcut result or an install-shortcut broadcast; its
     * intent extra has been checked by the caller.
     */
    fun fromIntent(launcher: AppComponent, matcher: QueryMatcher, data: Intent): SaveEntry {
        // Throws IllegalArgumentException without the intent extra, which callers are expected to
        // have checked.
        val intent = data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)
            ?: throw IllegalArgumentException("no shortcut intent")
        // The intent's URI serves as key, shortcut id and stored intent, so the same intent always
        // maps to the same row.
        val uri = intent.toUri(0)
        val title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME).orEmpty()
        val iconResource = data.getParcelableExtra<Intent.ShortcutIconResource>(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)
        val iconDatabase = launcher.iconDatabase
        // The package comes from the explicit component, else from the intent's package, else it
        // is this launcher's own. The user is always the current one.
        return SaveEntry(
            key = uri,
            packageName = intent.component?.packageName ?: intent.`package` ?: launcher.context.packageName,
            user = iconDatabase.serialNumberFor(iconDatabase.user),
            shortcutId = uri,
            title = title,
            itemType = matcher.normalize(title),
            flags = FLAG_NOT_PLATFORM,
            action = 1,
            className = intent.component?.className.orEmpty(),
            iconUri = iconResource?.let { resourceUri(it) },
            iconBytes = data.getParcelableExtra<Bitmap>(Intent.EXTRA_SHORTCUT_ICON)?.let { IconEncoder.encode(it) },
            intentUris = uri,
        )
    }

    /**
     * A Sesame shortcut of the app [key] (Sesame's own when neither names one); with an
     * [action] intent it is started through Sesame, else it opens the shortcut menu.
     */
    fun fromSesame(
        launcher: AppComponent, matcher: QueryMatcher, shortcut: SesameShortcut,
        key: ComponentKey?, action: ShortcutAction?,
    ): SaveEntry {
        val iconDatabase = launcher.iconDatabase
        val packageName = shortcut.packageName ?: key?.packageName ?: SESAME_PACKAGE
        val user = iconDatabase.serialNumberFor(key?.user ?: iconDatabase.user)
        // Without an id the label is used, so two id-less shortcuts with the same label share one
        // key.
        val shortcutId = shortcut.id ?: shortcut.plainLabel
        val intent = action?.intent
        // The action is 2 when there is an intent and 3 without one. Without an intent, intentUris
        // is empty.
        return SaveEntry(
            key = keyOf(packageName, shortcutId, user),
            packageName = packageName,
            user = user,
            shortcutId = shortcutId,
            title = shortcut.plainLabel,
            itemType = matcher.normalize(shortcut.plainLabel),
            flags = FLAG_NOT_PLATFORM,
            action = if (intent != null) 2 else 3,
            className = key?.className.orEmpty(),
            iconUri = shortcut.iconUri?.toString(),
            intentUris = intent?.toUri(0).orEmpty(),
        )
    }

    private fun keyOf(packageName: String, shortcutId: String, user: Long) = "$packageName/$shortcutId/$user"

    /** android.resource://package/type/name, as the icon resolver reads it. */
    private fun resourceUri(icon: Intent.ShortcutIconResource): String {
        val name = icon.resourceName.substringAfter(':')
        return Uri.Builder().scheme("android.resource").authority(icon.packageName).path(name).build().toString()
    }

    private fun encode(drawable: Drawable): ByteArray? {
        // A bitmap drawable's own bitmap is encoded without redrawing it.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return IconEncoder.encode(drawable.bitmap)
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        // A drawable without an intrinsic size, which reports -1, cannot be drawn at a size here,
        // so no icon bytes are stored.
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The bounds must be set before drawing; bounds equal to the bitmap's size fill it
        // exactly.
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return IconEncoder.encode(bitmap)
    }
}
