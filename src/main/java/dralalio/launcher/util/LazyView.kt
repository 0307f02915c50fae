/*
 * Looks up a view by id inside the provider's view only on first access, then caches it for later
 * reads.
 */
package dralalio.launcher.util

import android.view.View

class LazyView<V : View>(
    private val viewProvider: () -> View,
    private val viewId: Int
) : Lazy<V> {

    private var cachedView: V? = null

    override val value: V
        get() {
            var ret = cachedView
            // A null lookup is not cached, so the next access calls the provider and searches
            // again.
            if (ret == null) {
                ret = viewProvider().findViewById(viewId)
                cachedView = ret
            }
            return ret as V
        }

    override fun isInitialized(): Boolean = cachedView != null

}
