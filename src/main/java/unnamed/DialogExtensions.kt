@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // the dialog's listener lists are internal to material-dialogs

package unnamed

/** Adds [listener] to the dialog's dismiss listeners. */
fun ListenerDialog.addDismissListener(listener: ListenerDialog.() -> Unit): ListenerDialog {
    dismissListeners += listener
    return this
}

/** Adds [listener] to the dialog's show listeners; runs it right away if the dialog is already showing. */
fun ListenerDialog.addShowListener(listener: ListenerDialog.() -> Unit): ListenerDialog {
    showListeners += listener
    // A dialog that is already showing will not fire its show callback again, so the new listener
    // runs now; the earlier ones already ran when it appeared.
    if (isShowing) {
        listener(this)
    }
    setOnShowListener { showListeners.notifyListeners(this) }
    return this
}

fun List<ListenerDialog.() -> Unit>.notifyListeners(dialog: ListenerDialog) {
    for (listener in this) {
        listener(dialog)
    }
}
