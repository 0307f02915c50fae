package dralalio.launcher.settings

import de.Maxr1998.modernpreferences.PreferenceScreen

/** Binds the row of [key] again, so it shows the value stored now. */
fun PreferenceScreen.refreshPreference(key: String) {
    // Nothing happens when the screen has no preference with this key.
    this[key]?.requestRebind()
}
