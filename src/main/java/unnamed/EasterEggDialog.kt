/*
 * Shows a full-screen card, inflated from dialog_easter_egg, on top of the home activity's root
 * view. The ScreenItem model creates its Card through createItem. The card adds its view when
 * constructed and removes it when dismissed, and a click without movement on the dismiss view
 * dismisses it.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.DismissView

/**
 * The "2019" search command's new-year card; a tap anywhere closes it.
 */
class EasterEggDialog(launcher: LauncherActivity) : ScreenItem(launcher) {

    override fun createItem(activity: HomeActivity): BaseDialog<out ScreenItem> {
        return Card(core, activity, this)
    }

    class Card(launcher: LauncherActivity, activity: HomeActivity, model: EasterEggDialog) :
        BaseDialog<EasterEggDialog>(launcher, activity, model) {

        /**
         * Inflated without attaching, so that init adds it to the root itself.
         */
        private val rootView = activity.layoutInflater.inflate(
            R.layout.dialog_easter_egg, activity.rootView, false
        ) as ViewGroup

        init {
            activity.rootView.addView(rootView)
            rootView.findViewById<DismissView>(R.id.dismiss_view)!!.clickWithoutMovementListener =
                Callback0 { dismiss() }
        }

        override fun onDismissed() {
            rootView.visibility = View.GONE
            activity.rootView.removeView(rootView)
            super.onDismissed()
        }
    }
}
