package unnamed

import ninja.sesame.lib.bridge.v1.ShortcutAction

/**
 * Null when no action has an intent, including for an empty list.
 */
object ShortcutActions {
    /** The action a saved Sesame shortcut starts: the first one with an intent. */
    fun fromActions(actions: List<ShortcutAction>): ShortcutAction? = actions.firstOrNull { it.intent != null }
}
