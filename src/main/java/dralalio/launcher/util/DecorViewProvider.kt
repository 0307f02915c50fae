/*
 * Supplies the given activity's window decor view each time it is invoked.
 */
package dralalio.launcher.util

import android.app.Activity
import android.view.View
import unnamed.Callback0

class DecorViewProvider(private val activity: Activity): Callback0<View> {
    override fun invoke(): View = activity.window.decorView
}
