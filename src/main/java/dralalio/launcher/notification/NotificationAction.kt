package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Drawable

/**
 * A notification action as a chip shows it: title, icon and the intent a tap sends.
 */
class NotificationAction(
    val action: Notification.Action?,
    val title: CharSequence?,
    val icon: Drawable?,
    val pendingIntent: PendingIntent?
) {
    companion object {

        /**
         * Null for an action without a title or without an intent, which a chip cannot show or send.
         */
        fun fromAction(action: Notification.Action): NotificationAction? {
            // isNullOrEmpty covers both a missing and an empty title. Such actions give no chip
            // rather than a blank or inert one.
            if (action.title.isNullOrEmpty() || action.actionIntent == null) {
                return null
            }
            // The icon stays null here; only the smart-action variant loads one.
            return NotificationAction(action, action.title, null, action.actionIntent)
        }

        /**
         * For the platform's smart actions, shown with their icon.
         */
        fun fromAction(action: Notification.Action, context: Context): NotificationAction {
            // Unlike the other variant, this does no title or intent check. A missing icon gives
            // null.
            return NotificationAction(action, action.title, action.getIcon()?.loadDrawable(context), action.actionIntent)
        }
    }
}
