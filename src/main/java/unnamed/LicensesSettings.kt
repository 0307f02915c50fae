/*
 * Fills a settings group with one clickable row per bundled library, showing its name and licence
 * name. Each row's key carries the library's position in the list, and the shared click handler
 * reads that position back from the key to open the matching licence link.
 */
package unnamed

import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.util.WebLinkOpener

/** The licences group: one row per library the app ships, opening its licence. */
object LicensesSettings : ActionPreference.ClickHandler {

    /**
     * Licence names and links shared by the rows below.
     */
    private const val APACHE_2 = "Apache License 2.0"
    private const val APACHE_2_URL = "https://www.apache.org/licenses/LICENSE-2.0"
    private const val MIT = "MIT License"
    private const val MIT_URL = "https://opensource.org/licenses/MIT"

    /** Library name, licence name, licence link. */
    private val libraries = listOf(
        Triple("AndroidX", APACHE_2, APACHE_2_URL),
        Triple("Material Components for Android", APACHE_2, APACHE_2_URL),
        Triple("Kotlin", APACHE_2, APACHE_2_URL),
        Triple("kotlinx.coroutines", APACHE_2, APACHE_2_URL),
        Triple("kotlinx.serialization", APACHE_2, APACHE_2_URL),
        Triple("ModernAndroidPreferences", APACHE_2, APACHE_2_URL),
        Triple("Material Dialogs", APACHE_2, APACHE_2_URL),
        Triple("JWTDecode.Android", MIT, MIT_URL),
        Triple("Gson", APACHE_2, APACHE_2_URL),
        Triple("Timber", APACHE_2, APACHE_2_URL)
    )

    fun build(group: PrefScreen.Builder, settings: SettingsController) {
        group.setTitle(R.string.pref_licenses)
        group.setIcon(R.drawable.ic_insert_drive_file_24px)
        // Row i gets the key "key_license_i", so Gson at index 8 becomes "key_license_8"; the link
        // is not stored on the row but looked up on click.
        libraries.forEachIndexed { index, (name, licence, _) ->
            group.addPreference(ActionPreference("key_license_$index").apply {
                title = name
                setSummary(licence)
                setClickHandler(this@LicensesSettings)
            })
        }
    }

    override fun handleClick(item: ActionPreference, group: PreferencesAdapter.ViewHolder): Boolean {
        // Stripping the prefix from "key_license_8" leaves "8", which indexes libraries, so the
        // list order must stay the same between building the rows and clicking one.
        val index = item.key.removePrefix("key_license_").toInt()
        WebLinkOpener.openLink(group.itemView.context, libraries[index].third, group.itemView)
        return false
    }
}
