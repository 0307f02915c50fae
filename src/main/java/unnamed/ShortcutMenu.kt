package unnamed

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.notification.RemoteReplyAction
import dralalio.launcher.util.ErrorReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

/**
 * The shortcut popup: the shortcuts of an item, shown over it, and the inline reply field of a
 * notification action. Also where search asks for Sesame's recent shortcuts and results.
 */
class ShortcutMenu(private val launcher: LauncherActivity) {

    /**
     * At most one popup at a time; each new one dismisses the previous.
     */
    private var popup: PopupWindow? = null
    /**
     * True only for the reply popup; cleared when that popup is dismissed.
     */
    private var replyPending = false

    /** Sesame's recent apps and shortcuts, empty unless the integration is active. */
    val shortcuts: List<SesameShortcut>
        get() = launcher.tasks.sesameShortcuts

    /**
     * Searches Sesame's shortcuts; results of a new search come to [callback]. With no callback
     * the results already delivered stay in use and no search starts.
     */
    fun search(query: String, callback: SuggestOnComplete?): SearchResults? =
        callback?.let { launcher.tasks.searchSesame(query, it) }

    /** Shows the shortcuts of [item] over [view]; tells the user when it has none. */
    fun handleClick(item: SavedShortcutItem, view: View) {
        dismiss()
        launcher.launch {
            // Shortcuts and icons load off the main thread; a shortcut with no icon takes its
            // default icon.
            val shortcuts = withContext(Dispatchers.IO) {
                launcher.tasks.getShortcutsFor(item).map { it to (it.icon ?: it.defaultIcon) }
            }
            // The anchor may have left the window while loading; then no popup is shown.
            if (!view.isAttachedToWindow) return@launch
            if (shortcuts.isEmpty()) {
                ErrorReporter.reportEmpty(view.context)
                return@launch
            }
            show(view, shortcuts)
        }
    }

    private fun show(anchor: View, shortcuts: List<Pair<ItemInfo, Drawable?>>) {
        val inflater = LayoutInflater.from(anchor.context)
        val content = inflater.inflate(R.layout.popup_shortcut_menu, null)
        val list = content.findViewById<LinearLayout>(R.id.shortcut_menu_list)!!
        for ((item, icon) in shortcuts) {
            // Not attached here; added to the list below.
            val row = inflater.inflate(R.layout.popup_shortcut_row, list, false) as TextView
            row.text = item.label
            icon?.let {
                val size = anchor.resources.getDimensionPixelSize(R.dimen.shortcut_menu_icon_size)
                // setCompoundDrawablesRelative uses the bounds as set, so they must be given
                // first.
                it.setBounds(0, 0, size, size)
                row.setCompoundDrawablesRelative(it, null, null, null)
            }
            row.setOnClickListener {
                // The popup closes before the item starts.
                dismiss()
                item.launch(launcher, it)
            }
            list.addView(row)
        }
        // Focusable, so the popup takes back presses and a touch outside dismisses it.
        popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).also {
            // The dismiss listener passes its own popup, so a replaced popup cannot clear the
            // current one.
            it.setOnDismissListener { clear(it) }
            it.showAsDropDown(anchor)
        }
    }

    /**
     * Shows a text field for the reply of [reply] at the bottom of the home screen; the text is
     * sent with the action's remote input.
     * @return false when no home screen is shown to hold the field
     */
    fun handleInlineReply(reply: RemoteReplyAction): Boolean {
        // Checked before dismiss, so a false return leaves an open popup as it is.
        val activity = launcher.mainActivity ?: return false
        dismiss()
        val content = activity.layoutInflater.inflate(R.layout.popup_inline_reply, null)
        val text = content.findViewById<EditText>(R.id.reply_text)!!
        text.hint = reply.action.title
        content.findViewById<View>(R.id.reply_send)!!.setOnClickListener {
            // Blank text sends nothing and keeps the field open.
            if (text.text.isNotBlank()) {
                reply.sendReply(launcher, text.text.toString())
                dismiss()
            }
        }
        popup = PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).also {
            // Opens the keyboard with the field.
            it.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            it.setOnDismissListener { clear(it) }
            it.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
        }
        // Set after the new popup is stored; dismissing the previous one cannot reset it.
        replyPending = true
        text.requestFocus()
        return true
    }

    /** Whether a popup is shown. */
    fun isPopupShown(): Boolean = popup?.isShowing == true

    /** Whether the reply field is shown, waiting for its text. */
    fun isReplyPending(): Boolean = isPopupShown() && replyPending

    fun dismiss() {
        popup?.dismiss()
    }

    private fun clear(dismissed: PopupWindow) {
        // Identity, not equality: only the popup still current is forgotten.
        if (popup === dismissed) {
            popup = null
            replyPending = false
        }
    }
}
