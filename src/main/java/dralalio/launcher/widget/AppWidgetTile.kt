/*
 * Hosts one app widget inside the tile's FrameLayout. It recreates the LauncherWidgetHostView when
 * the bound item's provider changes and only rebinds it otherwise. View work waits until the
 * runnable posted in init has run; before that, bindWidget just records the item and
 * applyPendingWidget does nothing. The tile keeps pendingWidget, hostView and lastWidgetId as
 * state that every bind updates.
 */
package dralalio.launcher.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.imported.LauncherWidgetHostView

import dralalio.launcher.util.ErrorReporter
import unnamed.WidgetHost
import unnamed.WidgetItem
import unnamed.WidgetTileBase

class AppWidgetTile(activity: LauncherActivity, host: WidgetHost, hostView: View) : WidgetTileBase.Tile(activity, host, hostView) {
    override val isHostSupported: Boolean
        get() = true

    private var pendingWidget: WidgetItem? = null

    /**
     * Null until the first rebuild, and null again if createHostView returned null.
     */
    private var hostView: LauncherWidgetHostView? = null

    private var lastWidgetId: Int? = null

    // Becomes true once the runnable posted from init has run
    private var posted = false

    /**
     * Here hostView is the constructor parameter, so the runnable runs on that View's message
     * queue.
     */
    init {
        hostView.post {
            if (!posted) {
                posted = true
                pendingWidget?.let { rebuildHostView(it) }
            }
        }
    }

    override fun toString(): String {
        return "Gg7uyxipRf0qbHwLZ5VWdw(Og7uyxipWvopdA=$pendingWidget)"
    }

    fun applyPendingWidget() {
        if (!posted) {
            return
        }
        pendingWidget?.let { rebuildHostView(it) }
    }

    private fun rebuildHostView(pendingWidget: WidgetItem) {
        val oldHostView = this.hostView
        if (oldHostView != null) {
            (view as FrameLayout).removeView(oldHostView)
        }
        val hostView = getActivity().widgetHost.createHostView(pendingWidget, this)
        if (hostView != null) {
            updateHostView(pendingWidget, hostView, force = true)
            (hostView.parent as? ViewGroup)?.removeView(hostView)
            ErrorReporter.report { (view as ViewGroup).addView(hostView) }
        }
        this.hostView = hostView
    }

    fun bindWidget(item: WidgetItem) {
        val previousWidget = pendingWidget
        pendingWidget = item
        // A new or different provider needs a fresh host view; the same provider only rebinds the
        // existing one.
        if (previousWidget == null || previousWidget.providerKey != item.providerKey) {
            if (posted) {
                rebuildHostView(item)
            }
        } else {
            hostView?.let {
                updateHostView(item, it, force = false)
            }
        }
    }

    private fun updateHostView(item: WidgetItem, hostView: LauncherWidgetHostView, force: Boolean) {
        if (posted) {
            // Binding is forced when asked or when the widget id changed; for example, last id 5
            // and new id 7 forces even a plain rebind.
            item.bindHostView(
                view, hostView, force = force || lastWidgetId != item.widgetId
            )
        }
        lastWidgetId = item.widgetId
    }
}
