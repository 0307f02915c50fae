/*
 * Adds two on/off rows to a settings screen builder, each saved under its own key string and
 * reporting each toggle to the settings controller, which acts on the change.
 */
package unnamed

import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsController

/** The general rows: the Sesame integration and the Google button. */
class GeneralPreferences(private val controller: SettingsController) {

    fun buildPreferences(builder: PrefScreen.Builder) {
        builder.addPreference(SwitchPreference("dralalio.launcher.key.SESAME_ENABLED").apply {
            titleRes = R.string.pref_sesame
            summaryRes = R.string.pref_sesame_summary
            iconRes = R.drawable.ic_outline_search_24dp
            // Both switches share this one listener, while each switch's checked state is kept
            // under its own key string above.
            checkedChangeListener = controller
        })
        builder.addPreference(SwitchPreference("dralalio.launcher.key.GOOGLE_BUTTON").apply {
            titleRes = R.string.pref_google_button
            summaryRes = R.string.pref_google_button_summary
            iconRes = R.drawable.ic_google
            checkedChangeListener = controller
        })
    }
}
