/*
 * Suspending helper that refreshes each notification's notifier in list order.
 */
package unnamed

import dralalio.launcher.notification.Notification

suspend fun List<Notification<*>>.refreshNotifiers() {
    forEach { it.notifier.refresh() }
}
