package unnamed

/** The kinds of prompt cards on the home list; the ordinal gives each card its fixed id. */
enum class PromptType {
    /**
     * New kinds go at the end: moving or removing one changes the ids of all after it.
     */
    DEFAULT_LAUNCHER,
    NOTIF_NO_PERMISSION,
    NOTIF_ENABLE_DOTS,
    MOST_USED_EXPLANATION,
    NO_FAVORITES,
    UPDATE_LAUNCHER,
    NOTIF_LISTENER_BROKEN,
    LONG_PRESS,
    CHANGELOG_WIDGETS,
    PURCHASE_FAILED,
    PURCHASE_COMPLETE,
    ENTER_LOCATION,
    MEDIA_EXPLANATION,
    CHANGELOG_SHORTCUTS,
    NO_FREE_WEATHER,
    NEW_YEAR
}
