@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // the dialog's listener lists are internal to material-dialogs

package unnamed

import com.afollestad.materialdialogs.MaterialDialog

/** Adds [listener] to the dialog's dismiss listeners. */
fun MaterialDialog.addDismissListener(listener: MaterialDialog.() -> Unit): MaterialDialog {
    dismissListeners += listener
    return this
}

/** Adds [listener] to the dialog's show listeners; runs it right away if the dialog is already showing. */
fun MaterialDialog.addShowListener(listener: MaterialDialog.() -> Unit): MaterialDialog {
    showListeners += listener
    // A dialog that is already showing will not fire its show callback again, so the new listener
    // runs now; the earlier ones already ran when it appeared.
    if (isShowing) {
        listener(this)
    }
    setOnShowListener { showListeners.notifyListeners(this) }
    return this
}

fun List<MaterialDialog.() -> Unit>.notifyListeners(dialog: MaterialDialog) {
    for (listener in this) {
        listener(dialog)
    }
}
