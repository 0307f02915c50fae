package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import dralalio.launcher.core.LauncherActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.IconPickerHost

/**
 * Loads icon-pack drawables for the custom icon screens off the main thread. While paused,
 * requests wait and are run on resume.
 */
class IconLoader(private val launcher: LauncherActivity) {

    /**
     * Requests made while paused, run in order when isPaused turns false.
     */
    private val waiting = ArrayList<() -> Unit>()

    var isPaused = false
        set(value) {
            field = value
            if (!value) {
                // Copied and cleared before running, because a replayed load queues itself again
                // when a request pauses the loader.
                val requests = ArrayList(waiting)
                waiting.clear()
                requests.forEach { it() }
            }
        }

    /** Hands the icon to [target], from the host's cache or else loaded from its pack. */
    fun load(host: IconPickerHost, icon: IconSection, target: (Drawable) -> Unit) {
        // A cached icon is handed over at once on the caller's thread.
        host.getCachedIcon(icon.resId)?.let {
            target(it)
            return
        }
        if (isPaused) {
            waiting.add { load(host, icon, target) }
            return
        }
        launcher.launch {
            val drawable = withContext(Dispatchers.IO) { host.iconPack.getDrawable(icon.resId) }
            // When the pack has no such drawable, target is never called.
            if (drawable != null) {
                host.cacheIcon(icon.resId, drawable)
                target(drawable)
            }
        }
    }
}
