package dralalio.launcher.imported

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import dralalio.launcher.core.LauncherActivity

/**
 * The launcher's AppWidgetHost: its views are [LauncherWidgetHostView]s, it tells listeners when
 * the installed providers change, and it knows whether it is listening for updates.
 */
open class BaseWidgetHost(private val launcher: LauncherActivity, hostId: Int) : AppWidgetHost(launcher.context, hostId) {

    /**
     * Told when apps with widget providers are installed, updated or removed.
     */
    interface ProviderChangeListener {
        fun refresh()
    }

    private val providerListeners = ArrayList<ProviderChangeListener>()

    // A view handed to onCreateView instead of a new one, see rebindView
    private var reusedView: LauncherWidgetHostView? = null

    var isListening = false
        private set

    fun addProviderChangeListener(listener: ProviderChangeListener) {
        // A second add is ignored, so each listener is told once per change.
        if (!providerListeners.contains(listener)) {
            providerListeners.add(listener)
        }
    }

    fun removeProviderChangeListener(listener: ProviderChangeListener) {
        providerListeners.remove(listener)
    }

    override fun startListening() {
        super.startListening()
        // Set after super, so it stays false when startListening throws.
        isListening = true
    }

    override fun stopListening() {
        super.stopListening()
        isListening = false
    }

    override fun onProvidersChanged() {
        // A copy, since a listener may remove itself while being told
        ArrayList(providerListeners).forEach { it.refresh() }
    }

    override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?): AppWidgetHostView {
        val view = reusedView
        // The reused view is handed out once; later views are new.
        reusedView = null
        return view ?: LauncherWidgetHostView(launcher)
    }

    /**
     * Binds an existing host view to another widget id: the host registers it for that id's
     * updates and applies the widget's current views, as for a new view.
     */
    fun rebindView(view: LauncherWidgetHostView, appWidgetId: Int, appWidget: AppWidgetProviderInfo) {
        // Must be set before createView, which calls onCreateView within the same call, so the
        // existing view gets the id.
        reusedView = view
        createView(launcher.context, appWidgetId, appWidget)
    }
}
