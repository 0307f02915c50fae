/*
 * Compares the launcher's stored app records with the launcher activities now installed, then
 * applies the differences to the save system. Building an instance starts a coroutine on the
 * launcher. computeChanges runs on the IO dispatcher and returns an AppsDiff. The partial flag is
 * then set, and each non-empty set is passed to applyChanges with its own operation. Every
 * installed activity starts as an insert/replace candidate and is dropped only when its stored
 * record shows no change; stored records with no installed match are sorted into hide, remove,
 * disable or partial.
 */
package unnamed

import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.SaveSystem
import dralalio.launcher.util.AppInfoUtil
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.FileMetadata
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SystemStateTracker
import dralalio.launcher.util.UniqueArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckAppsChangedTask(
    private val launcher: AppComponent,
    val saveSystem: SaveSystem) {

    /**
     * The check starts as soon as the object is built, so creating an instance is enough to run it
     * once.
     */
    init {
        launcher.launch {
            withContext(Dispatchers.IO) {
                computeChanges()
            }.also { aDiff ->
                saveSystem.setPartial(aDiff.partial)
                // Sets are applied in the order remove, disable, insert/replace, hide, and an
                // empty set makes no call.
                if (aDiff.remove.isNotEmpty())
                    saveSystem.applyChanges(aDiff.remove.toKeySet(), SaveSystem.Operation.REMOVE_DELETE)
                if (aDiff.disable.isNotEmpty())
                    saveSystem.applyChanges(aDiff.disable.toKeySet(), SaveSystem.Operation.REMOVE_DISABLE)
                if (aDiff.insertReplace.isNotEmpty())
                    saveSystem.applyChanges(aDiff.insertReplace.toKeySet(), SaveSystem.Operation.ADD)
                if (aDiff.hide.isNotEmpty())
                    saveSystem.applyChanges(aDiff.hide.toKeySet(), SaveSystem.Operation.REMOVE_HIDE)
            }
        }
    }

    internal class AppsDiff(
        val insertReplace: HashSet<AppKey>,
        val remove: HashSet<AppKey>,
        val disable: HashSet<AppKey>,
        val hide: HashSet<AppKey>,
        val partial: Boolean)

    companion object {

        /**
         * Converts each AppKey with toKey and collects the results into the UniqueArrayList form
         * that applyChanges takes here.
         */
        fun Collection<AppKey>.toKeySet(): UniqueArrayList<FileMetadata> {
            return UniqueArrayList<FileMetadata>().also {
                this.forEach { appEntry ->
                    it.add(appEntry.toKey())
                }
            }
        }
    }

    /**
     * apps are compared by
     * packageName, versionCode, lastUpdated, userGroup and appState
     */
    private fun computeChanges(): AppsDiff {

        val context = launcher.context
        val packageManager = context.packageManager

        val isStorageMounted = LauncherUtil.isExternalStorageMounted(context)
        val systemState = SystemStateTracker.getLastUpdatedDbTime(this.launcher)
        val storedApps = this.launcher.database.sessionDao.getSaves()
        val iconDatabase = this.launcher.iconDatabase
        val allAppActivities = this.saveSystem.getActivityList(null)

        // Maps each key back to its installed activity so stored records can be matched against
        // it.
        val installedAppsMap = HashMap<AppKey, android.content.pm.LauncherActivityInfo>(allAppActivities.size)
        val disabledProfiles = iconDatabase.disabledUserProfiles

        // diff sets
        val diffInsertReplace = HashSet<AppKey>()
        val diffRemove = HashSet<AppKey>()
        val diffDisable = HashSet<AppKey>()
        val diffHide = HashSet<AppKey>()

        val startTime = System.currentTimeMillis()
        // 259,200,000 ms is 72 hours and 1,209,600,000 ms is 336 hours, both counted back from the
        // start of this run.
        val threeDaysTime = startTime - 259200000L
        val twoWeeksTime = startTime - 1209600000L

        // Set when a stored record with the 0x2 bit has no match while external storage is not
        // mounted; that record goes into no set.
        var isPartial = false

        for (info in allAppActivities) {
            val appKey = AppKey(iconDatabase, info)
            // Treats every installed app as changed at first; unchanged matches are removed later,
            // so installed apps with no stored record stay here as new.
            diffInsertReplace.add(appKey)// add all to Insert/Replace
            installedAppsMap[appKey] = info
        }

        // for each app
        for (storedApp in storedApps) {

            val packageName = storedApp.packageName
            // Built from stored fields so it can be looked up against keys made from installed
            // activities; a miss means nothing installed matches.
            val appKey = AppKey(packageName, storedApp.component, storedApp.userId)

            val info = installedAppsMap[appKey] // get app from map
            // if app has been uninstalled
            if (info == null) {

                if ((storedApp.appFlags and 0x2) == 0x2 && !isStorageMounted) {
                    isPartial = true
                } else {
                    if ((storedApp.appFlags and 0x100) == 0x100) {
                        // With 0x100 and lastSeen four days ago the key goes to hide; at one day
                        // ago it goes nowhere and the record is left alone this run.
                        if (storedApp.lastSeen < threeDaysTime) {
                            diffHide.add(appKey) // move to hidden
                        }
                    } else if ((storedApp.appFlags and 0x200) == 0x200) {
                        // With 0x200 and lastSeen ten days ago nothing happens yet; removal waits
                        // until lastSeen is older than two weeks.
                        if (storedApp.lastSeen < twoWeeksTime) {
                            diffRemove.add(appKey) // move to removed
                        }
                    } else {
                        // Missing records with neither bit are disabled at once, whatever their
                        // lastSeen.
                        diffDisable.add(appKey) // disable
                    }
                }
            } else {
                /** app is already inserted */
                if (
                // version and lastUpdate has not changed
                    storedApp.versionCode == LauncherUtil.getPackageVersionCode(packageManager, packageName)
                    && (systemState <= storedApp.lastUpdate)
                    /** flags haven't changed*/
                    && (disabledProfiles.contains(info.user) == ((storedApp.appFlags and 0x400) == 0x400))
                    && (AppInfoUtil.isHidden(info.applicationInfo) == ((storedApp.appFlags and 0x80) == 0x80))
                ) {
                    // All four checks must pass: the stored versionCode equals the installed one,
                    // the stored lastUpdate is not older than the tracked system time, the 0x400
                    // bit agrees with whether the profile is disabled, and the 0x80 bit agrees
                    // with whether the app is hidden.
                    diffInsertReplace.remove(appKey) // no difference
                }
            }
        }
        val message = "CheckAppsChangedTask: insertReplace=$diffInsertReplace disable=$diffDisable hide=$diffHide remove=$diffRemove"
        // The arguments are positional in AppsDiff's field order, so swapping two sets would apply
        // the wrong operation.
        return AppsDiff(diffInsertReplace, diffRemove, diffDisable, diffHide, isPartial)
    }
}
