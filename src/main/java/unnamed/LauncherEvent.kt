/*
 * Declares a fixed set of named launcher event constants, such as install, suggestions, favorites,
 * uninstall, media, widget, shortcut, action, clock and settings events; each constant carries
 * only its name and ordinal, with no fields or behavior.
 */
package unnamed

enum class LauncherEvent {
    INSTALL,

    SUGGESTIONS_REMOVE,

    SUGGESTIONS_ADD,

    DEFAULT_CLOCK,

    BL_REMOVE,

    FAVORITES_ADD,

    FAVORITES_EDIT,

    FAVORITES_ADD_FROM_BLACKLIST,

    FAVORITES_REMOVE,

    BL_ADD,

    NO_UNINSTALL,

    UNINSTALL,

    REMOVE_UNINSTALLED,

    MEDIA_COLLAPSED,

    MORE,

    EXPANDED_DIVIDER,

    MEDIA_EXPANDED,

    EDIT_ICON_OR_NAME,

    EXPANDED_BL_ADD,

    WIDGET_RESIZE,

    WIDGET_FILL_SCREEN,

    WIDGET_REPLACE,

    WIDGET_REMOVE,

    SHORTCUT_ADD,

    SESAME_SHORTCUT_ADD,

    SHORTCUT_REMOVE,

    ACTIONS_SESAME,

    ACTIONS_SHORTCUTS,

    ACTIONS_APP,

    CLOCK_MOVE,

    OPEN_SETTINGS,

    OPEN_PRO_SCREEN,
}
