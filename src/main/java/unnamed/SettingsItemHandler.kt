/*
 * Handles clicks on the advanced settings rows and builds that section of the settings screen.
 * buildPreferences creates a hidden, collapsible group with one row per key, each row pointing
 * back to this handler, plus a licenses subgroup that LicensesSettings fills. When a row is
 * clicked, handleClick picks a branch by its key to open system screens or links, restart, or
 * record a pending key, and most branches log an analytics event. Every branch returns false, and
 * a key without a branch throws SwitchCaseException, so a new row needs a matching case.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebLinkOpener
import de.Maxr1998.modernpreferences.PreferencesAdapter
import unnamed.ActionPreference as SettingsItem
import unnamed.PrefScreen.Builder as SettingsGroup

class SettingsItemHandler(private val settings: SettingsController) : SettingsItem.ClickHandler {

    /**
     * Branches on the row's key; the row itself is used only to pass its view to the translation
     * and changelog link openers.
     */
    override fun handleClick(item: SettingsItem, row: PreferencesAdapter.ViewHolder): Boolean {

        when (item.key) {
            "key_app_info" -> {

                try {
                    val androidSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // NEW_TASK lets startActivity work from a non-Activity context; CLEAR_TASK
                    // with it starts the details screen in a fresh task, and TASK_ON_HOME places
                    // that task over home so leaving it returns to the home screen.
                    androidSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                    // A package URI naming this app tells the details screen which app to show;
                    // the package name is written out here rather than read from the context.
                    androidSettings.data = Uri.fromParts("package", "dralalio.launcher", null)

                    settings.launcher.context.startActivity(androidSettings)
                } catch (e: ActivityNotFoundException) {
                    ErrorReporter.reportAppInfoFailure(settings.launcher.context)
                    ErrorReporter.report(e)
                }

                launcher.analytics.logEvent("pref_app_info")
                return false
            }
            "key_privacy_policy" -> {
                launcher.analytics.logEvent("pref_advanced")
                WebLinkOpener.openCustomTab(launcher.context, "https://homescreen.example/privacy")

                return false
            }
            "key_translations" -> {
                WebLinkOpener.openLink(settings.launcher.context, R.string.translations_link, row.itemView)
                launcher.analytics.logEvent("pref_translations")

                return false
            }
            "key_terms_of_service" -> {
                launcher.analytics.logEvent("pref_advanced")

                WebLinkOpener.openCustomTab(launcher.context, "https://homescreen.example/tos")

                return false
            }
            "key_changelog" -> {
                WebLinkOpener.openLink(settings.launcher.context, R.string.telegram_news_group_link, row.itemView)
                return false
            }
            "key_set_launcher" -> {
                LauncherUtil.openHomeSettings(launcher)
                launcher.analytics.logEvent("pref_select_home")
                return false
            }
            "key_restart_launcher" -> {
                LauncherUtil.restartApp(settings.launcher.context)
                return false
            }
            "key_press_kit" -> {
                ErrorReporter.reportKitPress(settings.launcher.context)
                return false
            }
            "key_analytics" -> {
                // Nothing is opened here; the key is handed to settings.pendingKeys, which decides
                // what happens next.
                settings.pendingKeys.setPendingValue(item.key)
                return false
            }
            else -> throw SwitchCaseException(item.key)
        }
    }

    fun buildPreferences(group: SettingsGroup) {
        // The advanced group has an empty key, unlike the licenses subgroup below.
        val advancedGroup = SettingsGroup(group, "")
        advancedGroup.setTitle(R.string.pref_advanced)
        advancedGroup.setIcon(R.drawable.ic_more_horiz_white_24dp)
        // Starts hidden; nothing in this class makes it visible.
        advancedGroup.setVisible(false)
        advancedGroup.setCollapsible(true)

        run {
            val row = SettingsItem("key_app_info")
            row.setTitle(R.string.app_info_drop_target_label)
            row.setClickHandler(this)
            row.setIcon(R.drawable.ic_info_outline_white_24dp)
            // The version in the summary is a string literal, so it does not follow the build.
            row.setSummary(settings.launcher.context.getString(
                    R.string.pref_app_info_summary, "0.29.2"))

            advancedGroup.add(row)
        }

        run {
            val row = SettingsItem("key_changelog")
            row.setTitle(R.string.pref_changelog)
            row.setIcon(R.drawable.ic_insert_drive_file_24px)
            row.setClickHandler(this)

            advancedGroup.add(row)
        }

        run {
            val row = SettingsItem("key_set_launcher")
            row.setTitle(R.string.whichHomeApplication)
            row.setClickHandler(this)
            row.setIcon(R.drawable.ic_outline_home_24dp)

            advancedGroup.add(row)
        }

        run {
            val row = SettingsItem("key_restart_launcher")
            row.setTitle(R.string.pref_restart_launcher)
            row.setIcon(R.drawable.ic_replay_black_24dp)
            row.setSummary(R.string.pref_restart_launcher_summary)
            row.setClickHandler(this)

            advancedGroup.add(row)
        }

        run {
            val row = SettingsItem("key_privacy_policy")
            row.setTitle(R.string.terms_privacy_policy)
            row.setClickHandler(this)

            advancedGroup.add(row)
        }

        run {
            val row = SettingsItem("key_terms_of_service")
            row.setTitle(R.string.terms_terms_of_service)
            row.setClickHandler(this)

            advancedGroup.add(row)
        }

        run {
            val row = SettingsItem("key_analytics")
            row.setTitle(R.string.pref_analytics)
            row.setClickHandler(this)

            advancedGroup.add(row)
        }

        run {
            // The licenses subgroup is parented to the advanced group and is built before it is
            // added as a child.
            val licensesGroup = SettingsGroup(advancedGroup, "key_licenses")
            LicensesSettings.build(licensesGroup, settings)

            advancedGroup.add(licensesGroup.build())
        }

        run {
            val row = SettingsItem("key_translations")
            row.setTitle(R.string.pref_translations)
            row.setClickHandler(this)

            advancedGroup.add(row)
        }

        // The advanced group is built only after all nine children are added, and is then attached
        // to the caller's group.
        group.add(advancedGroup.build())
    }

    /**
     * This is the same object as settings.launcher.
     */
    private val launcher = settings.launcher

    init {
        // Read on creation; the result is not kept
        settings.upgradeHandler
    }
}
