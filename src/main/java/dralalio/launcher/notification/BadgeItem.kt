package dralalio.launcher.notification

import dralalio.launcher.core.LauncherActivity

/**
 * One dot of an app's notification list: the notification and its place among the app's dots.
 */
class BadgeItem(
    val host: LauncherActivity,
    val item: NotificationItem,
    val index: Int,
    private var selected: Boolean
) {
    fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}
