package dralalio.launcher.util

/**
 * Holds the initial padding values of a view.
 */
data class InitialPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)
