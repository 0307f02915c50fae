package unnamed

/**
 * State of the home search field: what the search screen and the search controller read and set.
 */
class SearchBarState {

    /** The text kept in the field after the search screen is released. */
    var query: String = ""

    /** True while the search screen takes the typed text. */
    var isSearchEnabled: Boolean = false

    /** True while the field is expanded. */
    var isVisible: Boolean = false

    var isFocused: Boolean = false

    /** Tells which screen the typed text is for. */
    var searchTag: String? = null

    /**
     * isVisible and searchTag are kept.
     */
    fun reset() {
        query = ""
        isSearchEnabled = false
        isFocused = false
    }
}
