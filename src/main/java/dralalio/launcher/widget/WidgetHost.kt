package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.os.UserManager
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.imported.BaseWidgetHost
import dralalio.launcher.imported.LauncherWidgetHostView
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ItemInfo2
import unnamed.WidgetItem

/**
 * The launcher's widget host (the component's `widgetHost`): owns the AppWidgetHost, lists the
 * installed providers for the widget picker, binds a picked provider (asking for the bind
 * permission and running the configure activity when needed), keeps the one widget of the home
 * list, builds its host views and applies the fill screen mode.
 */
class WidgetHost private constructor(private val launcher: LauncherActivity) {

    /**
     * Told when the home widget is added, replaced, removed or restored under another id.
     */
    interface WidgetListener {
        fun onWidgetChanged(widget: WidgetItem?)
    }

    /**
     * A widget id that is allocated and being bound or configured, but is not yet on the home
     * list.
     */
    private class PendingWidget(val widgetId: Int, val provider: AppWidgetProviderInfo)

    private val appWidgetHost = BaseWidgetHost(launcher, HOST_ID)
    private val appWidgetManager = AppWidgetManager.getInstance(launcher.context)
    private val providerLoader = WidgetProviderLoader(launcher)

    // Tiles that asked for host views; rebuilt when the host starts listening or the mode changes
    private val tiles = WeakHashMap<AppWidgetTile, Boolean>()
    private val widgetListeners = ArrayList<WidgetListener>()

    private var listeningRequested = false
    private var hostActive = false
    private var pending: PendingWidget? = null

    /**
     * The widget on the home list, or null when none was added.
     */
    var currentWidget: WidgetItem? = launcher.saveManager.getInfos().firstOrNull()
        /**
         * Changed only through setCurrentWidget, so listeners hear of every change.
         */
        private set

    val labelRes: Int
        get() = R.string.widget_picker_title

    /**
     * Loaded again on every read.
     */
    val installedProviders: List<AppWidgetProviderInfo>
        get() = providerLoader.loadProviders(null)

    fun addListener(listener: BaseWidgetHost.ProviderChangeListener) = appWidgetHost.addProviderChangeListener(listener)

    fun removeListener(listener: BaseWidgetHost.ProviderChangeListener) = appWidgetHost.removeProviderChangeListener(listener)

    fun addWidgetListener(listener: WidgetListener) {
        // Adding the same listener twice has no effect, so it is told once per change.
        if (!widgetListeners.contains(listener)) {
            widgetListeners.add(listener)
        }
    }

    fun startListening() {
        listeningRequested = true
        updateListening()
    }

    fun stopListening() {
        listeningRequested = false
        updateListening()
    }

    /**
     * The home screen is in front (true) or was left (false). Updates keep coming while either
     * this or the listening request holds.
     */
    fun setHostActive(active: Boolean) {
        hostActive = active
        updateListening()
    }

    private fun updateListening() {
        // Either flag alone keeps the host listening. It stops only when both are false.
        val listen = listeningRequested || hostActive
        if (listen && !appWidgetHost.isListening) {
            appWidgetHost.startListening()
            // Views made while not listening were deferred placeholders; real ones replace them.
            rebuildTiles()
        } else if (!listen && appWidgetHost.isListening) {
            appWidgetHost.stopListening()
        }
    }

    private fun rebuildTiles() {
        // Iterates a copy of the keys, so tiles added or collected during the loop do not disturb
        // it.
        tiles.keys.toList().forEach { it.applyPendingWidget() }
    }

    /**
     * A host view for [item] in [tile]: a rounded empty box when the widget's provider is gone, a
     * deferred placeholder while the host is not listening, else the widget itself.
     */
    fun createHostView(item: WidgetItem, tile: AppWidgetTile): LauncherWidgetHostView? {
        // Registered before the early returns, so empty boxes and placeholders are rebuilt later
        // too.
        tiles[tile] = true
        // No provider info for the id means the provider is gone. This is checked before the
        // listening state.
        val info = appWidgetManager.getAppWidgetInfo(item.widgetId) ?: return RoundedWidgetView(launcher)
        if (!appWidgetHost.isListening) {
            return DeferredWidgetView(launcher)
        }
        return appWidgetHost.createView(launcher.context, item.widgetId, info) as LauncherWidgetHostView
    }

    /**
     * Moves [hostView] to the widget id of [item], keeping the view.
     */
    fun rebindView(hostView: LauncherWidgetHostView, item: WidgetItem) {
        // Without provider info the view is left bound as it was.
        val info = appWidgetManager.getAppWidgetInfo(item.widgetId) ?: return
        appWidgetHost.rebindView(hostView, item.widgetId, info)
    }

    /**
     * 1 lets the widget fill the width of the screen, 0 shows it in a rounded box.
     */
    fun setFillScreenMode(mode: Int) {
        // The mode is stored first, then every tile is asked for its views again.
        launcher.preferences.edit().putInt(KEY_FILL_SCREEN_MODE, mode).apply()
        rebuildTiles()
    }

    fun setWidgetStyle(mode: Int) = setFillScreenMode(mode)

    /**
     * Puts a widget of [provider] on the home list in place of the current one. When the user has
     * not allowed this launcher to bind widgets, the system asks; a provider with a configure
     * activity gets it run first. The results come back through [onActivityResult].
     */
    fun bindWidget(activity: Activity, provider: AppWidgetProviderInfo) {
        // A bind still waiting from an earlier pick is dropped and its id freed, so at most one id
        // is pending.
        pending?.let { appWidgetHost.deleteAppWidgetId(it.widgetId) }
        val widgetId = appWidgetHost.allocateAppWidgetId()
        val widget = PendingWidget(widgetId, provider)
        pending = widget
        // True when binding needs no prompt. The widget then goes straight on to configure or add.
        if (appWidgetManager.bindAppWidgetIdIfAllowed(widgetId, provider.profile, provider.provider, null)) {
            configureOrAdd(activity, widget)
        } else {
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, provider.profile)
            // The answer comes back to onActivityResult under REQUEST_BIND.
            activity.startActivityForResult(intent, REQUEST_BIND)
        }
    }

    private fun configureOrAdd(activity: Activity, widget: PendingWidget) {
        if (widget.provider.configure != null) {
            // The configure result comes back under REQUEST_CONFIGURE, and the widget is added
            // only on RESULT_OK.
            appWidgetHost.startAppWidgetConfigureActivityForResult(activity, widget.widgetId, 0, REQUEST_CONFIGURE, null)
        } else {
            addWidget(widget)
        }
    }

    /**
     * Handles the results of the bind permission request and the configure activity; false for
     * any other request.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes belong to other handlers.
        if (requestCode != REQUEST_BIND && requestCode != REQUEST_CONFIGURE) {
            return false
        }
        // A result of ours with nothing pending is still consumed and changes nothing.
        val widget = pending ?: return true
        // A cancel or failure at either step frees the allocated id, so no bound id is left
        // without a home item.
        if (resultCode != Activity.RESULT_OK) {
            pending = null
            appWidgetHost.deleteAppWidgetId(widget.widgetId)
        } else if (requestCode == REQUEST_BIND) {
            // Bind allowed, so the next step is configuring, if the provider needs it.
            configureOrAdd(activity, widget)
        } else {
            addWidget(widget)
        }
        return true
    }

    private fun addWidget(widget: PendingWidget) {
        // Cleared first, so a later bindWidget does not free this id.
        pending = null
        val context = launcher.context
        val now = System.currentTimeMillis()
        val userManager = context.getSystemService(UserManager::class.java)!!
        // The provider is stored as its flattened component name and its profile as the user
        // serial number. A missing label becomes "".
        val savedWidget = ItemInfo2(
            widget.widgetId,
            widget.provider.loadLabel(context.packageManager) ?: "",
            "",
            now,
            now,
            1,
            "",
            widget.provider.provider.flattenToString(),
            0,
            0,
            0,
            userManager.getSerialNumberForUser(widget.provider.profile).toInt()
        )
        val old = currentWidget
        // Listeners hear of the new widget before the database is written.
        setCurrentWidget(WidgetItem(launcher, savedWidget))
        // Delete and insert run in one coroutine in this order, so the old row is gone before the
        // new one is written.
        launcher.launch(Dispatchers.IO) {
            if (old != null) {
                launcher.database.saveDao.deleteWidget(old.widgetId)
            }
            launcher.database.saveDao.insertWidget(savedWidget)
        }
        if (old != null) {
            // The old id is freed only after the new widget has taken its place.
            appWidgetHost.deleteAppWidgetId(old.widgetId)
        }
    }

    /**
     * Takes [item] (or the current widget when null) off the home list and frees its widget id.
     */
    fun removeWidgetItem(item: WidgetItem?) {
        // Nothing to do when no item is given and none is current.
        val widget = item ?: currentWidget ?: return
        appWidgetHost.deleteAppWidgetId(widget.widgetId)
        launcher.launch(Dispatchers.IO) {
            launcher.database.saveDao.deleteWidget(widget.widgetId)
        }
        // Removing an item other than the current one leaves the current widget and the listeners
        // alone.
        if (currentWidget == widget) {
            setCurrentWidget(null)
        }
    }

    /**
     * After a restore from backup the system gives the widgets new ids; the stored widget follows.
     */
    fun remapWidgetIds(oldIds: IntArray, newIds: IntArray) {
        // The arrays pair up by index. newIds shorter than oldIds makes the loop throw.
        for (i in oldIds.indices) {
            val oldId = oldIds[i]
            val newId = newIds[i]
            // Each pair is written by its own coroutine on the IO dispatcher.
            launcher.launch(Dispatchers.IO) {
                launcher.database.saveDao.updateWidgetId(oldId, newId)
            }
            val widget = currentWidget
            // Only the current widget follows in memory. Other ids change only in the store.
            if (widget != null && widget.widgetId == oldId) {
                setCurrentWidget(widget.withWidgetId(newId))
            }
        }
    }

    private fun setCurrentWidget(widget: WidgetItem?) {
        currentWidget = widget
        // Iterates a copy, so a listener may add listeners while it is being told.
        ArrayList(widgetListeners).forEach { it.onWidgetChanged(widget) }
    }

    companion object {
        /**
         * Scopes the widget ids this host allocates. Changing it leaves earlier ids under the old
         * host.
         */
        const val HOST_ID = 1024
        /**
         * Checked in onActivityResult, so neither may clash with the activity's other request
         * codes.
         */
        const val REQUEST_BIND = 5410
        const val REQUEST_CONFIGURE = 5411
        const val KEY_FILL_SCREEN_MODE = "dralalio.launcher.key.WIDGET_FILL_SCREEN_MODE"

        /**
         * Every call builds a new host with its own pending, tile and listener state.
         */
        fun getInstance(launcher: LauncherActivity): WidgetHost = WidgetHost(launcher)
    }
}
