package unnamed

import android.content.Intent

/**
 * An item that stands for an app's actions: the details dialog offers the app's actions page and,
 * when the item carries an intent, the matching Sesame page.
 */
interface ActionsItem {
    /**
     * Non-null here, unlike ActionHandler.itemInfo.
     */
    val itemInfo: ItemInfo
    val intent: Intent?
}
