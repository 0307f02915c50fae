package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.UserHandle
import android.util.LruCache
import dralalio.launcher.core.LauncherActivity
import java.io.File
import unnamed.IconDatabase

/**
 * Loads the icons of app items and keeps the recent ones in memory. An icon comes, in this order,
 * from a custom icon the user picked for the app, from the chosen icon pack, from the app's round
 * icon when round icons are switched on, or from the app itself.
 */
class IconCache(deps: LauncherActivity.LauncherDeps, private val users: IconDatabase) {

    private val context: Context = deps.context
    private val preferences = deps.preferences
    private val density = context.resources.displayMetrics.densityDpi
    private val customIconDir = File(context.filesDir, "custom_icons")
    /**
     * Holds up to 200 bitmaps, counted by entry and not by bytes, since sizeOf is not overridden.
     */
    private val cache = LruCache<String, Bitmap>(200)

    /** The icon pack all app icons are taken from first; null uses the apps' own icons. */
    @Volatile
    var iconPack: IconPack? = null

    /** The icon of the installed app activity, badged for its user (e.g. a work profile). */
    fun getIcon(info: LauncherActivityInfo): Bitmap {
        // The user's serial number is part of the key, so the same app in a work profile gets its
        // own cache entry and custom icon file.
        val key = keyOf(info.componentName, info.user)
        cache.get(key)?.let { return it }
        // A saved custom icon is used as stored, without the user badge.
        val bitmap = loadCustomIcon(key)
            ?: toBitmap(context.packageManager.getUserBadgedIcon(loadIcon(info), info.user))
        cache.put(key, bitmap)
        return bitmap
    }

    /** Keeps [drawable] as the app's icon from now on, in place of every other source. */
    fun saveCustomIcon(component: ComponentName, user: UserHandle, drawable: Drawable) {
        val key = keyOf(component, user)
        val bitmap = toBitmap(drawable)
        IconEncoder.encode(bitmap)?.let { bytes ->
            customIconDir.mkdirs()
            // The key is the file name, so saving again for the same app and user overwrites the
            // file.
            File(customIconDir, "$key.png").writeBytes(bytes)
        }
        // Cached even when encoding failed and no file was written, so the icon holds until
        // clear() or eviction.
        cache.put(key, bitmap)
    }

    /** Forgets every loaded icon, so the next request loads it again. */
    fun clear() {
        // Custom icon files are kept, so those icons come back on the next load.
        cache.evictAll()
    }

    private fun loadIcon(info: LauncherActivityInfo): Drawable {
        iconPack?.getIcon(info.componentName)?.let { return it }
        // Round icons stay off until the preference is set.
        if (preferences.getBoolean(KEY_ROUND_ICONS, false)) {
            loadRoundIcon(info)?.let { return it }
        }
        return info.getIcon(density)
    }

    /**
     * Apps name their round icon after the plain one with a "_round" suffix in the same resource
     * type (e.g. mipmap/ic_launcher_round).
     */
    private fun loadRoundIcon(info: LauncherActivityInfo): Drawable? = try {
        val pm = context.packageManager
        val iconRes = pm.getActivityInfo(info.componentName, 0).iconResource
        val res = pm.getResourcesForApplication(info.applicationInfo)
        val roundRes = res.getIdentifier(
            res.getResourceEntryName(iconRes) + "_round",
            res.getResourceTypeName(iconRes),
            res.getResourcePackageName(iconRes)
        )
        // getIdentifier returns 0 when the app has no such resource.
        if (roundRes != 0) res.getDrawableForDensity(roundRes, density, null) else null
    } catch (e: PackageManager.NameNotFoundException) {
        null
    } catch (e: android.content.res.Resources.NotFoundException) {
        null
    }

    private fun loadCustomIcon(key: String): Bitmap? {
        val file = File(customIconDir, "$key.png")
        return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
    }

    private fun toBitmap(drawable: Drawable): Bitmap {
        // Drawables without an intrinsic size report -1 and are drawn at 192 x 192.
        val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: DEFAULT_SIZE
        val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: DEFAULT_SIZE
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The old bounds are restored, so a drawable also shown elsewhere keeps its place there.
        val oldBounds = Rect(drawable.bounds)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        drawable.bounds = oldBounds
        return bitmap
    }

    private fun keyOf(component: ComponentName, user: UserHandle): String =
        "${component.packageName}_${component.className}_${users.serialNumberFor(user)}"

    companion object {
        private const val DEFAULT_SIZE = 192
        const val KEY_ROUND_ICONS = "dralalio.launcher.key.USE_ROUND_ICONS"
    }
}
