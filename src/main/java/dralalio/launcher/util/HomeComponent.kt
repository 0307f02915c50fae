/*
 * Holds one fixed ComponentName for this launcher's home activity.
 */
package dralalio.launcher.util

import android.content.ComponentName

object HomeComponent {
    val homeComponent = ComponentName("dralalio.launcher", "dralalio.launcher.ui.HomeActivity")
}
