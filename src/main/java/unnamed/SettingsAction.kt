package unnamed

/** What the settings screen is asked to open. */
enum class SettingsAction {
    LAUNCH_PRO_UPGRADE
}
