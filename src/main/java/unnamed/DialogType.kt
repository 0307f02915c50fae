/*
 * Lists the dialogs and screens the home screen can open, and shows each one through show, which
 * takes the activity for views and the launcher for its services. Four entries build alert dialogs
 * whose positive button performs the action. The rest open a link, the pro purchase screen,
 * settings, or a location chooser that geocodes a typed place and stores it for the weather.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.notification.NotificationDotsController
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.WebLinkOpener
import dralalio.launcher.weather.LocationStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The dialogs and screens that prompt cards and the notification dots open. */
enum class DialogType {
    LAUNCH_NOTIFICATION_ACCESS_DIALOG,
    SHOW_NOTIFICATION_DOTS_DIALOG,
    SHOW_NOTIFICATIONS_BROKEN_DIALOG,
    SHOW_LONG_PRESS_DIALOG,
    LAUNCH_CHANGELOG,
    LAUNCH_PRO_UPGRADE,
    OPEN_LOCATION_CHOOSER,
    LAUNCH_SETTINGS;

    fun show(activity: Activity, launcher: LauncherActivity) {
        when (this) {
            LAUNCH_NOTIFICATION_ACCESS_DIALOG -> AlertDialog.Builder(activity).run {
                setTitle(R.string.title_missing_notification_access)
                setMessage(R.string.notification_access_message)
                // Only the positive button acts; cancel passes a null listener, so the dialog just
                // closes.
                setPositiveButton(R.string.notification_access_positive) { _, _ ->
                    NotificationDotsController.openListenerSettings(activity)
                }
                setNegativeButton(android.R.string.cancel, null)
                show()
            }
            SHOW_NOTIFICATION_DOTS_DIALOG -> AlertDialog.Builder(activity).run {
                setTitle(R.string.notification_dots_enable_title_long)
                setMessage(R.string.notification_dots_enable_message)
                // Dots are turned on through the launcher's notification manager only on
                // confirmation.
                setPositiveButton(R.string.notification_dots_enable_positive) { _, _ ->
                    launcher.notificationManager.setDotsEnabled(true)
                }
                setNegativeButton(android.R.string.cancel, null)
                show()
            }
            SHOW_NOTIFICATIONS_BROKEN_DIALOG -> AlertDialog.Builder(activity).run {
                setTitle(R.string.dialog_notifications_broken_title)
                setMessage(R.string.dialog_notifications_broken_message)
                // Uses the same button text and settings screen as the missing-access dialog, with
                // a different title and message.
                setPositiveButton(R.string.notification_access_positive) { _, _ ->
                    NotificationDotsController.openListenerSettings(activity)
                }
                setNegativeButton(android.R.string.cancel, null)
                show()
            }
            SHOW_LONG_PRESS_DIALOG -> AlertDialog.Builder(activity).run {
                setTitle(R.string.tutorial_long_press_title)
                setMessage(R.string.tutorial_long_press_message)
                setPositiveButton(android.R.string.ok, null)
                show()
            }
            LAUNCH_CHANGELOG -> WebLinkOpener.openLink(activity, R.string.telegram_news_group_link, null)
            LAUNCH_PRO_UPGRADE -> PurchaseProActivity.start(launcher, activity)
            OPEN_LOCATION_CHOOSER -> showLocationChooser(activity, launcher)
            // A HomeActivity opens settings through its own method; any other activity starts
            // SettingsActivity with an explicit intent.
            LAUNCH_SETTINGS -> if (activity is HomeActivity) activity.openSettings()
                else activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }
    }

    /** Asks for a place name, finds it and keeps it as the weather location. */
    private fun showLocationChooser(activity: Activity, launcher: LauncherActivity) {
        val preferences = launcher.preferences
        val input = EditText(activity).apply {
            setSingleLine()
            setHint(R.string.weather_location_hint)
            // Prefilled with the stored location name, or empty when none is stored.
            setText(preferences.getString(LocationStore.KEY_NAME, ""))
        }
        AlertDialog.Builder(activity).run {
            setTitle(R.string.weather_enter_location)
            setView(input)
            setPositiveButton(android.R.string.ok) { _, _ ->
                val query = input.text.toString().trim()
                // Input that is blank after trimming closes the dialog without a lookup.
                if (query.isEmpty()) return@setPositiveButton
                // The lookup runs in the launcher's coroutine scope and goes on after the dialog
                // has closed.
                launcher.launch {
                    // Geocoding can block on the network, so it runs on the IO dispatcher; any
                    // exception counts as not found.
                    val address = withContext(Dispatchers.IO) {
                        try {
                            // Asks for at most one match; a null list or an empty one gives null.
                            @Suppress("DEPRECATION")
                            Geocoder(activity).getFromLocationName(query, 1)?.firstOrNull()
                        } catch (e: Exception) {
                            null
                        }
                    }
                    if (address == null) {
                        Toast.makeText(activity, R.string.weather_location_not_found, Toast.LENGTH_LONG).show()
                    } else {
                        // Falls back to the typed query when the address has no locality, then
                        // asks the menu controller to refresh the weather.
                        launcher.menuController.locationStore.set(address.locality ?: query, address.latitude, address.longitude)
                        launcher.menuController.refreshWeather()
                    }
                }
            }
            setNegativeButton(android.R.string.cancel, null)
            show()
        }
    }
}
