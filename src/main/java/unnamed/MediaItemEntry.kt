package unnamed

import dralalio.launcher.core.LauncherActivity

/**
 * Home row of a suggested media app, placed after the cards in the order of the media feed.
 */
class MediaItemEntry(launcher: LauncherActivity, index: Int, item: ItemInfo) :
    HomeInfoHsi(launcher, item, HomeInfoType.CARD, MEDIA_ROWS + index) {

    private companion object {
        /**
         * Puts media rows after the card rows, e.g. index 2 gets position 102.
         */
        const val MEDIA_ROWS = 100
    }
}
