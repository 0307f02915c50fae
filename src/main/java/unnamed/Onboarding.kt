package unnamed

import dralalio.launcher.core.LauncherActivity

/**
 * Runs on construction: brings back the first-run hints (the settings hint on the scrollbar and
 * the most-used and media explanation cards). Without force it runs only on a first start.
 */
class Onboarding(launcher: LauncherActivity, force: Boolean) {

    init {
        val preferences = launcher.preferences
        // The most-used key marks that onboarding has run; force resets all three hints anyway.
        if (force || !preferences.contains(KEY_MOST_USED_TUTORIAL)) {
            preferences.edit()
                .putBoolean(KEY_MOST_USED_TUTORIAL, true)
                .putBoolean(KEY_MEDIA_TUTORIAL, true)
                .putBoolean(KEY_SETTINGS_OPENED, false)
                .apply()
            // postValue may be called from any thread; observers receive the value on the main
            // thread.
            launcher.settingsStore.showSettingsHint.postValue(true)
        }
    }

    companion object {
        private const val KEY_MOST_USED_TUTORIAL = "dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL"
        private const val KEY_MEDIA_TUTORIAL = "dralalio.launcher.key.SHOW_MEDIA_TUTORIAL"
        private const val KEY_SETTINGS_OPENED = "dralalio.launcher.key.SETTINGS_OPENED"
    }
}
