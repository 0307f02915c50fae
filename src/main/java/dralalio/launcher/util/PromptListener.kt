package dralalio.launcher.util

import unnamed.PromptCard

/** Told when the user has done what a prompt card asked, so the card can go. */
interface PromptListener {
    /**
     * Gets the card itself; the listener takes its type to know which one to remove.
     */
    fun onPromptAction(card: PromptCard)
}
