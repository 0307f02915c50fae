package dralalio.launcher.notification

import dralalio.launcher.core.LauncherActivity

/**
 * One dot of an app's notification list: the notification it shows.
 */
class BadgeItem(
    host: LauncherActivity,
    val item: NotificationItem,
    index: Int,
    private var selected: Boolean
) {
    /**
     * Only records the flag; nothing is redrawn here.
     */
    fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}
