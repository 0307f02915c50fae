package unnamed

import android.graphics.drawable.Drawable
import kotlinx.coroutines.Job

/**
 * Receives an item's icon from ItemInfo.setImageAsync: at once when it is loaded, otherwise after
 * the load job finishes.
 */
interface IconTarget {
    fun showIcon(icon: Drawable?)
    fun setLoadJob(job: Job)
    fun onIconLoaded(icon: Drawable?)
}
