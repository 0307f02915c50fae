/*
 * Adds home-screen controllers to the services of its base classes, including search panel,
 * widgets, menus, scroll bar, broadcasts, notification dots, shortcuts, icon packs, keyboard and
 * demo. Properties initialize in declaration order, so controllers that take others as arguments
 * come after them. The init block runs once every field is set. The settings controller is created
 * on first read. releaseSettings must be called to unregister and drop it.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.util.LruCache
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.icon.IconPack
import dralalio.launcher.icon.IconPackManager
import dralalio.launcher.icon.IconSection
import dralalio.launcher.notification.NotificationDotsController
import dralalio.launcher.scrollbar.ScrollCallback
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.WidgetHost
import unnamed.BroadcastHandler
import unnamed.DemoController
import unnamed.GlanceController
import unnamed.HomeSearchController
import unnamed.KeyboardModel
import unnamed.ResourceProvider
import unnamed.ScreenManager
import unnamed.SearchBarState
import unnamed.SectionSelector
import unnamed.ShortcutMenu

class LauncherActivity(
    deps: LauncherDeps
) : BaseLauncherComponent(deps) {

    /**
     * Bundles what every component needs at construction; the database is taken from the
     * saved-data holder, not passed separately.
     */
    class LauncherDeps(
        val context: Context,
        val preferences: SharedPreferences,
        val remoteConfig: com.google.firebase.remoteconfig.FirebaseRemoteConfig,
        val saveData: SaveDataHolder,
    ) {
        val database = saveData.database
    }

    val panelController: HomeSearchController = HomeSearchController(this)
    val widgetHost: WidgetHost = WidgetHost.getInstance(this)
    @JvmField
    var menuController: GlanceController = GlanceController(this)
    @JvmField
    var resourceProvider: ResourceProvider = ResourceProvider(themeManager)
    @JvmField
    var lifecycleHelper =
        SectionSelector(this)
    @JvmField
    var scrollbarController: ScrollCallback =
        ScrollCallback(this, lifecycleHelper, resourceProvider)
    @JvmField
    var broadcastHandler = BroadcastHandler(this, menuController)
    @JvmField
    var notificationManager: NotificationDotsController = NotificationDotsController(this)
    @JvmField
    var shortcutManager: ShortcutMenu = ShortcutMenu(this)
    val iconPackManager: IconPackManager = IconPackManager(this)
    /** Loads icon-pack drawables for the custom icon screens. */
    val iconLoader = IconLoader(this)
    /** The icons of recently opened icon packs, so reopening a pack does not parse it again. */
    val customIconCache = LruCache<IconPack, List<IconSection>>(4)
    val keyboardModel = KeyboardModel()

    /**
     * The home screen activity while it exists; the launcher's own screens are started from it.
     */
    @JvmField
    var mainActivity: HomeActivity? = null
    val screenManager = ScreenManager(this)
    val searchBar = SearchBarState()
    val demoController = DemoController(this)

    /**
     * Runs after every property above is initialized, so the selector, the recent-apps check and
     * the broadcast handler all see a fully built component.
     */
    init {
        lifecycleHelper.initPrimaryState()
        recentApps.checkAppsChanged()
        broadcastHandler.init()
    }

    private var _settingsController: SettingsController? = null

    val settingsController: SettingsController
        get() = _settingsController ?: SettingsController(this).also { _settingsController = it }

    fun releaseSettings() {
        // Does nothing when no controller was ever created; otherwise it unregisters the cached
        // one before dropping the reference.
        _settingsController?.unregisterListener()
        _settingsController = null
    }

}
