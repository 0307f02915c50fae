/*
 * Builds and holds the launcher's shared services from one LauncherDeps bundle: settings,
 * database, preferences, remote config, analytics, JSON, fonts, layout and icons. It is a
 * coroutine scope on the main dispatcher under ScopeHolder's supervisor job. Components registered
 * with addListener are disposed together in dispose.
 */
package dralalio.launcher.core

import dralalio.launcher.icon.IconCache
import dralalio.launcher.util.FontManager
import dralalio.launcher.util.LayoutInfo
import dralalio.launcher.util.SettingsStore
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import unnamed.AnalyticsTracker
import unnamed.AppUpdater
import unnamed.EventBus
import unnamed.IconDatabase
import unnamed.ItemActions
import unnamed.SessionTracker

open class AppComponent(deps: LauncherActivity.LauncherDeps) : CoroutineScope, Disposable {

    val scopeHolder = ScopeHolder()
    /**
     * A supervisor job keeps one failed child coroutine from cancelling its siblings. Each read
     * builds a new context, but it always joins the same job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main.plus(scopeHolder.scope)

    private val listeners = mutableListOf<Disposable>()

    val settingsStore = SettingsStore(deps)

    val context = deps.context
    val database = deps.database
    val preferences = deps.preferences
    val remoteConfig = deps.remoteConfig
    val analytics = AnalyticsTracker()
    /**
     * Lenient parsing that skips unknown keys, so extra fields in the input do not fail decoding.
     */
    val json: Json = Json { ignoreUnknownKeys = true; isLenient = true }

    val appUpdater = AppUpdater(context, this)

    val sessionTracker = SessionTracker()

    val eventBus = EventBus()

    val fontManager = FontManager(context, preferences)

    val itemActions = ItemActions(deps, this)

    val layoutInfo = LayoutInfo(deps)

    val iconDatabase = IconDatabase.getInstance(context)
    val iconCache = IconCache(deps, iconDatabase)

    fun addListener(component: Disposable) {
        listeners.add(component)
    }

    // Disposes every registered listener, then closes the database.
    override fun dispose() {
        listeners.forEach { it.dispose() }
        database.close()
    }
}
