/*
 * Describes the read-only data kept about one launcher entry: labels, component and package
 * identity, user serial, install time, state flags, categories, a density-specific icon and
 * optional intents.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/** An object that corresponds to a launcher item. */
interface LauncherItem {
    val isEnabled: Boolean
    val label: CharSequence
    val title: CharSequence
    val description: CharSequence
    val component: ComponentName
    val packageName: String
    val userSerial: Long
    val packageKey: String
    val flags: Int
    val installTime: Long
    val isSuspended: Boolean
    val isHidden: Boolean
    val isSystemItem: Boolean
    val categories: Set<String>
    val isPinned: Boolean

    fun getIconForDensity(density: Int): Drawable
    val intents: Array<Intent>?
}
