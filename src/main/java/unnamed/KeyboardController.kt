package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherActivity

/**
 * Shows and hides the soft keyboard for the focused view of the home screen, and lets the views
 * under the root take focus only while enabled.
 */
class KeyboardController(launcher: LauncherActivity, private var rootView: ViewGroup?) {
    private val inputMethodManager =
        launcher.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun setShown(shown: Boolean?) {
        // After dispose the root is null, so every call does nothing.
        val root = rootView ?: return
        val focused = root.findFocus()
        // Showing needs a focused view; without one, and for a null value, nothing happens.
        if (shown == true && focused != null) {
            inputMethodManager.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT)
        } else if (shown == false) {
            // Hiding goes by the root's window token, so it works whichever view has focus. That
            // focus is then cleared as well.
            inputMethodManager.hideSoftInputFromWindow(root.windowToken, 0)
            focused?.clearFocus()
        }
    }

    fun setEnabled(enabled: Boolean?) {
        val root = rootView ?: return
        // Null counts as enabled, so only false blocks focus. Focus is cleared before blocking so
        // that no descendant keeps it.
        root.descendantFocusability = if (enabled == false) {
            root.findFocus()?.clearFocus()
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        } else {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    fun dispose() {
        // The keyboard is hidden before the root is dropped, since hiding needs the root's window
        // token.
        rootView?.let { inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0) }
        rootView = null
    }
}
