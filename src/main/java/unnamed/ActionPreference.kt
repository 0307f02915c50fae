package unnamed

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferencesAdapter

/** A settings row that runs its click handler when tapped. */
open class ActionPreference(key: String) : Preference(key) {

    /** Handles a tap on the row; returning true rebinds the row. */
    interface ClickHandler {
        fun handleClick(item: ActionPreference, group: PreferencesAdapter.ViewHolder): Boolean
    }

    fun setTitle(@StringRes resId: Int) {
        titleRes = resId
    }

    fun setIcon(@DrawableRes resId: Int) {
        iconRes = resId
    }

    fun setSummary(@StringRes resId: Int) {
        summaryRes = resId
    }

    fun setSummary(text: String?) {
        // The value -1 drops a summary resource set earlier, so the text below is what shows.
        summaryRes = -1
        summary = text
    }

    fun setClickHandler(handler: ClickHandler) {
        // Wraps the handler for the library. Its result becomes the listener's result, which
        // decides whether the row rebinds.
        clickListener = Preference.OnClickListener { _, holder -> handler.handleClick(this, holder) }
    }
}
