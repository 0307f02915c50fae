/*
 * Wraps recent-app work. Change checks run as a CheckAppsChangedTask, and starting an app or its
 * details screen goes to the save system.
 */
package dralalio.launcher.core

import android.graphics.Rect
import android.os.Bundle
import dralalio.launcher.savesystem.SaveSystem
import dralalio.launcher.util.ComponentKey
import unnamed.CheckAppsChangedTask

class RecentAppsHelper(
    private val appComponent: AppComponent,
    private val recentStore: SaveSystem
) {

    fun checkAppsChanged() {
        CheckAppsChangedTask(appComponent, recentStore)
    }

    val pinnedIds: List<Int> get() {
        // Queried again on every read, with a cutoff of now minus 259,200,000 ms (three days) and
        // a count of 5 passed to the session DAO.
        val oneDayMillis = 24 * 60 * 60 * 1000L
        val threeDaysAgo = System.currentTimeMillis() - 3 * oneDayMillis
        return appComponent.database.sessionDao.getRecent(threeDaysAgo, 5)
    }

    fun launchItem(key: ComponentKey, bounds: Rect?, options: Bundle?) {
        recentStore.startMainActivity(key, bounds, options)
    }

    fun showAppDetails(key: ComponentKey, bounds: Rect?, options: Bundle?) {
        recentStore.startAppDetailsActivity(key, bounds, options)
    }

    companion object

}
