package unnamed

import android.graphics.drawable.Drawable
import kotlinx.coroutines.Job

/**
 * A view that shows an item's icon, loaded in the background when the item has none yet.
 */
interface IconTarget {
    fun showIcon(icon: Drawable?)
    fun setLoadJob(job: Job)
    /**
     * Called when the background load ends; the icon may be null.
     */
    fun onIconLoaded(icon: Drawable?)
}
