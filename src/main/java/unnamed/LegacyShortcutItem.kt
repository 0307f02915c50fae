package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.UserHandle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.savesystem.sql.IntPair
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.NotificationKey

/** What the launcher asks its screen to do for an item. */
enum class SearchRequest {
    /** Start the item's shortcut configuration activity (TaskRunner.startCreateShortcut). */
    CONFIGURE_SHORTCUT,
}

/**
 * An app's shortcut configuration activity (ACTION_CREATE_SHORTCUT): choosing it asks the app for
 * a new legacy shortcut. Such entries are never placed, so their container is 4.
 */
open class LegacyShortcutItem(
    launcher: AppComponent,
    component: ComponentName,
    user: UserHandle,
    label: String,
    private val activityIcon: Drawable?,
    id: Int,
) : ItemInfo(launcher, NotificationKey(component.packageName, user), IntPair(id, 4)) {

    /** The request that starts the configuration activity. */
    val shortcut: Intent = Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(component)

    val key: NotificationKey
        get() = notificationKey

    init {
        // The label is passed twice and also picks the scrollbar section.
        bind(id, label, label, activityIcon, 0, ScrollSection.fromType(label), 0, 0)
    }

    /**
     * Always the activity's own icon, the one given at construction.
     */
    override val defaultIcon: Drawable?
        get() = activityIcon

    /**
     * Not editable, matching entries that are never placed.
     */
    override fun isEditable(): Boolean = false

    override fun launch(activity: LauncherActivity, view: View?, options: ItemOptions?, bundle: Bundle?) {
        // Clicking does not start the activity here; the task runner handles the item.
        activity.tasks.handleItemClick(this)
    }

    /**
     * A configuration activity known to LauncherApps; from Android O on it can be started for any
     * profile through [pinIntent].
     */
    class Pinnable(launcher: AppComponent, val pinIntent: LauncherActivityInfo, id: Int) : LegacyShortcutItem(
        launcher, pinIntent.componentName, pinIntent.user, pinIntent.label.toString(), pinIntent.getIcon(0), id
    )
}
