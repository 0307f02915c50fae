package dralalio.launcher.core

import android.os.Handler
import android.os.Looper
import dralalio.launcher.util.NotificationKey
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

class ScopeHolder {
    /**
     * Scope object built once per holder, so all work launched through one AppComponent shares it.
     */
    val scope: CompletableJob = SupervisorJob()

    /**
     * Called on the main thread with the key whose items changed (null: every item) and whether
     * that key's entries were removed. Set while a home screen is attached to this component.
     */
    fun interface RefreshTarget {
        fun refreshItems(key: NotificationKey?, removed: Boolean)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var target: RefreshTarget? = null

    fun attach(refreshTarget: RefreshTarget) {
        target = refreshTarget
    }

    fun detach(refreshTarget: RefreshTarget) {
        if (target === refreshTarget) target = null
    }

    fun isAttached(): Boolean = target != null

    /**
     * Posts a refresh of the shown items. The key is copied, because callers reuse and mutate
     * theirs after this returns.
     */
    fun scheduleRefresh(key: NotificationKey? = null, removed: Boolean = false) {
        val copy = key?.let { NotificationKey(it.packageName, it.user) }
        handler.post { target?.refreshItems(copy, removed) }
    }
}
