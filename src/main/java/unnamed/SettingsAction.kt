package unnamed

/** What the settings screen is asked to open. */
typealias SettingsAction = LaunchTarget
