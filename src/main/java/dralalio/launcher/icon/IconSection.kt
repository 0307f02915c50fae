package dralalio.launcher.icon

/**
 * One icon of an icon pack: its drawable resource in the pack, the resource name and the category
 * the pack lists it under (null when the pack names none).
 */
data class IconSection(
    val resId: Int,
    val name: String,
    val category: String?
) {
    /** The name as words, e.g. "google_maps" becomes "google maps"; this is what search matches. */
    val title: String
        get() = name.replace('_', ' ')
}
