package unnamed

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import dralalio.launcher.R

/** What the retry button of a status view asks for. */
interface NoNetworkViewModel {
    fun retry()
}

/**
 * A status shown in place of a screen's content: a message and, where it helps, a retry button.
 */
open class StatusView(activity: Activity) {
    val context: Context = activity
    val containerView: View = activity.findViewById<View>(R.id.status_container)!!
    val view: TextView = activity.findViewById<TextView>(R.id.status_text)!!
    val retryButton: TextView = activity.findViewById<TextView>(R.id.status_retry)!!

    open fun show() {
        containerView.visibility = View.VISIBLE
        view.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
    }

    fun hide() {
        containerView.visibility = View.GONE
    }
}
