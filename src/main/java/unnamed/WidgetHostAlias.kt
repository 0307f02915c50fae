package unnamed

/**
 * Tiles and previews receive the launcher's widget host under this name.
 */
typealias WidgetHost = dralalio.launcher.widget.WidgetHost
