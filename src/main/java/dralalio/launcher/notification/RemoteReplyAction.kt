/*
 * Sends typed text back through a notification action by placing it under the RemoteInput's result
 * key, attaching it to a fresh intent and firing the PendingIntent. After a successful send, the
 * activity's itemActions are told which text was sent.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.ErrorReporter

class RemoteReplyAction(
    val controller: NotificationItem,
    val notificationAction: NotificationAction,
    val action: Notification.Action,
    private val pendingIntent: PendingIntent,
    private val remoteInput: RemoteInput,
    val choices: List<CharSequence>
) {
    fun sendReply(activity: LauncherActivity, sequence: CharSequence) {
        // Flagged as a new task because the intent is sent from outside an existing task.
        val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val bundle = Bundle().apply {
            putString(remoteInput.resultKey, sequence.toString())
        }
        // The bundle holds only the one result key, even though all of the action's inputs are
        // passed.
        RemoteInput.addResultsToIntent(action.remoteInputs, intent, bundle)
        try {
            pendingIntent.send(activity.context, 0, intent)
        } catch (e: PendingIntent.CanceledException) {
            ErrorReporter.report(activity.context)
            // A canceled intent is reported and returns early, so onReplySent is not called.
            return
        }
        activity.itemActions.onReplySent(sequence.toString())
    }
}
