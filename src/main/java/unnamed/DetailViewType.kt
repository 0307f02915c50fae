/*
 * Lists the kinds of detail view rows as eight fixed constants.
 */
package unnamed

enum class DetailViewType {
    DVT_SWITCH,
    DVT_MORE,
    DVT_DEFAULT,
    DVT_DIVIDER,
    DVT_SECONDARY_TEXT,
    DVT_TITLE,
    DVT_PADDING,
    DVT_NSC;
}
