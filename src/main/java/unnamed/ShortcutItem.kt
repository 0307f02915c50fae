/*
 * Wraps a SesameShortcut as a launcher item, keyed by the shortcut's package and the icon database
 * user and ranked by rank. Launching hands the shortcut to the activity's tasks, and the item
 * can't be edited. The default icon is drawn on a fixed background color. It is tinted with the
 * package's stored color when that color contrasts enough, and with a fixed foreground color
 * otherwise.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.savesystem.sql.IntPair
import dralalio.launcher.scrollbar.ScrollCallback
import dralalio.launcher.util.IconResolver
import dralalio.launcher.util.NotificationKey
import ninja.sesame.lib.bridge.v1.SesameShortcut

class ShortcutItem(appComponent: AppComponent, val shortcut: SesameShortcut, rank: Int) :
        ItemInfo(appComponent,
                NotificationKey(shortcut.packageName ?: "ninja.sesame.app.edge", appComponent.iconDatabase.user),
                IntPair(rank, 3)
        ) {

    init {
        initLabel(rank)
    }

    /**
     * View, options and bundle are ignored; only the shortcut is passed on.
     */
    override fun launch(activity: LauncherActivity, view: View?, options: ItemOptions?, bundle: Bundle?) {
        activity.tasks.addSesameShortcut(shortcut)
    }

    override fun isEditable(): Boolean {
        return false
    }

    override val defaultIcon: Drawable? get() {
        // Returns before any color lookup or drawing, so suggestions have no default icon.
        if (shortcut.type == "suggestion") return null

        val backgroundColor = ContextCompat.getColor(context, R.color.sesame_shortcut_background_color)
        return IconResolver.getShortcutIcon(context, shortcut, backgroundColor) {
            val packageName = shortcut.packageName
            if (packageName != null) {
                val color = launcher.database.sessionDao.getPackageColor(packageName)

                // Use the app's own color only if it stands out enough against the background
                if (color != null && color != 0) {
                    // A ratio of 3.0 keeps the package color, while 2.5 or lower falls through to
                    // the foreground color, as do missing or zero colors.
                    val contrast = ColorUtils.calculateContrast(color, backgroundColor)

                    if (contrast > 2.5) return@getShortcutIcon color
                }
            }

            return@getShortcutIcon ContextCompat.getColor(context, R.color.sesame_shortcut_foreground_color)
        }
    }

    fun initLabel(rank: Int) {
        bind(rank, shortcut.plainLabel, "#", null, 0,
                ScrollCallback.Contract.DEFAULT, 0, 0)
    }
}
