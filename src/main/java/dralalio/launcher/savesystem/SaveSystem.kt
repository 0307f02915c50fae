package dralalio.launcher.savesystem

import android.content.Context
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserHandle
import dralalio.launcher.core.AppComponents
import dralalio.launcher.core.Disposable
import dralalio.launcher.util.AppInfoUtil
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.FileMetadata
import dralalio.launcher.util.IconData
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.NotificationKey
import dralalio.launcher.util.UniqueArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import unnamed.AppShortcut
import unnamed.ItemInfo
import unnamed.LauncherItem
import unnamed.QueryMatcher
import unnamed.SaveSlot
import unnamed.ShortcutInfoItem

/**
 * The installed apps of every user profile, read through LauncherApps and kept as SaveSlot rows
 * and AppShortcut items; also the platform shortcuts and app launches LauncherApps serves.
 */
class SaveSystem(private val component: AppComponents) : Disposable {

    /**
     * Told when the platform shortcuts of a package and user change.
     */
    interface Listener {
        fun onShortcutsChanged(data: UniqueArrayList<FileMetadata>)
    }

    enum class Operation { ADD, REMOVE_DELETE, REMOVE_DISABLE, REMOVE_HIDE }

    private val context = component.context
    private val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    private val listeners = mutableListOf<Listener>()
    // Keeps the changes of one check in the order they were applied.
    private val mutex = Mutex()
    /**
     * 0 means the highest index has not been read from the database yet; see newIndex.
     */
    private var nextIndex = 0

    /**
     * True once the installed apps have been checked.
     */
    var isReady = false
        private set

    /**
     * True when the last check left out apps on unmounted storage.
     */
    var isPartial = false
        private set

    /**
     * Every package event leads to one full check through checkAppsChanged; the package it names
     * is not acted on.
     */
    private val callback = object : LauncherApps.Callback() {
        override fun onPackageRemoved(packageName: String, user: UserHandle) = appsChanged()
        override fun onPackageAdded(packageName: String, user: UserHandle) = appsChanged()
        override fun onPackageChanged(packageName: String, user: UserHandle) = appsChanged()
        override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = appsChanged()
        override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = appsChanged()
        override fun onPackagesSuspended(packageNames: Array<out String>, user: UserHandle) = appsChanged()
        override fun onPackagesUnsuspended(packageNames: Array<out String>, user: UserHandle) = appsChanged()

        override fun onShortcutsChanged(packageName: String, shortcuts: MutableList<ShortcutInfo>, user: UserHandle) {
            val data = UniqueArrayList<FileMetadata>()
            // Only the package and the user serial are passed on; the changed shortcut list itself
            // is not.
            data.add(FileMetadata(packageName, component.iconDatabase.serialNumberFor(user)))
            listeners.forEach { it.onShortcutsChanged(data) }
        }
    }

    init {
        // Callbacks arrive on the main looper, so appsChanged and the shortcut listeners run on
        // the main thread.
        launcherApps.registerCallback(callback, Handler(Looper.getMainLooper()))
        component.addListener(this)
    }

    private fun appsChanged() = component.recentApps.checkAppsChanged()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * The launcher activities of the package (every package when null) in every profile.
     */
    fun getActivityList(packageName: String?): List<LauncherActivityInfo> =
        component.iconDatabase.userProfiles.flatMap { launcherApps.getActivityList(packageName, it) }

    fun setPartial(partial: Boolean) {
        isPartial = partial
        // Any call marks the check as done, partial or not.
        isReady = true
    }

    /**
     * Applies one kind of change to the stored apps of the given packages and users: the rows are
     * written on the IO dispatcher, then the items and feeds are updated.
     */
    fun applyChanges(keys: UniqueArrayList<FileMetadata>, operation: Operation) {
        // Copied so that later changes to the caller's list cannot reach the coroutine.
        val changes = ArrayList(keys)
        component.launch {
            // The mutex runs checks one at a time. A later check waits until an earlier one has
            // written its rows and updated its items, so items never see changes out of order.
            mutex.withLock {
                // LauncherApps and database work runs on IO; updateItems runs back in the
                // component's context.
                val slots = withContext(Dispatchers.IO) {
                    changes.flatMap { writeChanges(it, operation) }
                }
                updateItems(slots, operation == Operation.REMOVE_DELETE)
            }
        }
    }

    private fun writeChanges(key: FileMetadata, operation: Operation): List<SaveSlot> {
        val dao = component.database.sessionDao
        val user = component.iconDatabase.getUserHandle(key.userSerial)
        // A serial without a handle, as for a removed profile, counts as having nothing installed.
        // ADD then writes nothing, and the removals treat every stored row as gone.
        val installed = if (user == null) emptyList() else launcherApps.getActivityList(key.packageName, user)
        val stored = dao.getSaves(key.packageName, key.userSerial)
        if (operation == Operation.ADD) {
            // ADD rewrites every installed activity. A stored row matching by class name keeps its
            // index, count, limit and priority.
            return installed.map { info ->
                createSlot(info, key.userSerial, stored.find { it.component == info.componentName.className })
                    .also { dao.putSave(it) }
            }
        }
        // The other operations only touch rows whose activity is gone.
        val gone = stored.filter { slot -> installed.none { it.componentName.className == slot.component } }
        val now = System.currentTimeMillis()
        // A gone row is first disabled, with lastSeen set to now, and then on a later REMOVE_HIDE
        // turned removed, keeping its lastSeen. Example: flags 0x140 become 0x240. Rows that are
        // already disabled or removed are not disabled again.
        return when (operation) {
            Operation.REMOVE_DELETE -> gone.onEach { dao.removeSave(it.index) }
            Operation.REMOVE_DISABLE -> gone.filter { it.flags and (FLAG_DISABLED or FLAG_REMOVED) == 0 }
                .map { copyOf(it, it.flags or FLAG_DISABLED, now).also { slot -> dao.putSave(slot) } }
            else -> gone.filter { it.flags and FLAG_DISABLED != 0 }
                .map { copyOf(it, it.flags and FLAG_DISABLED.inv() or FLAG_REMOVED, it.lastSeen).also { slot -> dao.putSave(slot) } }
        }
    }

    private fun createSlot(info: LauncherActivityInfo, userSerial: Long, old: SaveSlot?): SaveSlot {
        val appInfo = info.applicationInfo
        // The label is trimmed; a blank label falls back to the package name.
        val label = info.label.toString().trim().ifEmpty { appInfo.packageName }
        var flags = FLAG_EDITABLE
        if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) flags = flags or FLAG_SYSTEM
        if (appInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0) flags = flags or FLAG_EXTERNAL
        if (AppInfoUtil.isHidden(appInfo)) flags = flags or FLAG_HIDDEN
        if (component.iconDatabase.disabledUserProfiles.contains(info.user)) flags = flags or FLAG_USER_OFF
        val now = System.currentTimeMillis()
        // Keeping the old index keeps the item's id stable across checks; a new app takes the next
        // index.
        return SaveSlot(
            old?.index ?: newIndex(),
            QueryMatcher(component).normalize(label),
            label,
            info.firstInstallTime,
            old?.count ?: 0,
            old?.limit ?: 0,
            appInfo.packageName,
            info.componentName.className,
            old?.priority ?: 0,
            flags,
            userSerial
        ).also { slot ->
            slot.versionCode = LauncherUtil.getPackageVersionCode(context.packageManager, appInfo.packageName)
            slot.lastUpdate = now
            slot.lastSeen = now
            // The icon bytes and dominant color are taken from the cached icon when the row is
            // written.
            val icon = IconData(component.iconCache.getIcon(info))
            slot.iconBytes = icon.iconBytes
            slot.color = icon.dominantColor
        }
    }

    /**
     * The row with new flags; lastUpdate is cleared so the next check adds the app again once it
     * is back.
     */
    private fun copyOf(slot: SaveSlot, flags: Int, lastSeen: Long) = SaveSlot(
        slot.index, slot.title, slot.label, slot.startTime, slot.count, slot.limit, slot.address,
        slot.summary, slot.priority, flags, slot.endTime
    ).also {
        it.versionCode = slot.versionCode
        it.lastSeen = lastSeen
        it.iconBytes = slot.iconBytes
        it.color = slot.color
    }

    private fun newIndex(): Int {
        if (nextIndex == 0) {
            // Index 0 is not a valid item id, so the first app gets 1.
            nextIndex = (component.database.sessionDao.getMaxIndex() ?: 0) + 1
        }
        // Returns the current value, then advances. Example: with a stored maximum of 41, apps get
        // 42, then 43.
        return nextIndex++
    }

    private fun updateItems(slots: List<SaveSlot>, removed: Boolean) {
        val saveManager = component.saveManager
        val addedItems = ArrayList<ItemInfo>()
        val removedItems = ArrayList<ItemInfo>()
        val modifiedItems = ArrayList<ItemInfo>()
        for (slot in slots) {
            val item = saveManager.getSlotAt(slot.index)
            // On REMOVE_DELETE every slot's entry is removed, whether an item was loaded for it or
            // not.
            if (removed) {
                item?.let { removedItems.add(it) }
                saveManager.removeSlot(slot.index)
            } else if (item != null && item.appInfo.componentName.className == slot.component) {
                // Updated in place only while the loaded item is still the same activity;
                // otherwise a new AppShortcut is put under the index.
                item.updateFrom(slot)
                modifiedItems.add(item)
            } else {
                AppShortcut(component, slot).let {
                    saveManager.putSlot(it)
                    addedItems.add(it)
                }
            }
        }
        // The sorted cache is cleared once per batch, after all slot changes.
        saveManager.clearSortedCache()
        // The sync manager learns of removals before the event listeners get the whole batch.
        component.syncManager.onAppsRemoved(removedItems)
        component.eventBus.listeners.forEach { it.onItemsChanged(addedItems, removedItems, modifiedItems) }
    }

    /**
     * Starts the app's main activity; for apps of other profiles this is the only way.
     */
    fun startMainActivity(key: ComponentKey, bounds: Rect?, options: Bundle?) {
        // A key without a user means the launcher's own user.
        launcherApps.startMainActivity(key.componentName, key.user ?: component.iconDatabase.user, bounds, options)
    }

    /**
     * Opens the system's details screen of the app.
     */
    fun startAppDetailsActivity(key: ComponentKey, bounds: Rect?, options: Bundle?) {
        // Failures are reported rather than thrown, so the caller gets no signal.
        try {
            launcherApps.startAppDetailsActivity(key.componentName, key.user ?: component.iconDatabase.user, bounds, options)
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    /**
     * The platform shortcuts (pinned, dynamic and declared) of every app of the user. Empty while
     * this launcher may not read shortcuts.
     */
    fun getLauncherItems(user: UserHandle): List<LauncherItem> =
        queryShortcuts(LauncherApps.ShortcutQuery().setQueryFlags(ALL_SHORTCUTS), user)
            .map { ShortcutInfoItem(component, this, it) }

    /**
     * A null user means the launcher's own user. An unknown id gives null.
     */
    fun getSavedItem(packageName: String, user: UserHandle?, id: String): LauncherItem? =
        queryShortcuts(
            LauncherApps.ShortcutQuery().setPackage(packageName).setShortcutIds(listOf(id)).setQueryFlags(ALL_SHORTCUTS),
            user ?: component.iconDatabase.user
        ).firstOrNull()?.let { ShortcutInfoItem(component, this, it) }

    /**
     * The saved shortcuts of the user, or of every user when null.
     */
    fun getItemsFor(user: UserHandle?): List<ItemInfo> =
        component.saveManager.copyDynamicShortcuts().filter { user == null || it.notificationKey.user == user }

    fun setPinnedState(key: NotificationKey, shortcutId: String, pinned: Boolean) {
        // A key without a user means the launcher's own user.
        val user = key.user ?: component.iconDatabase.user
        val query = LauncherApps.ShortcutQuery().setPackage(key.packageName)
            .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED)
        // pinShortcuts replaces the package's whole pinned set for the user, so the currently
        // pinned ids are read and only this one id is changed.
        val ids = queryShortcuts(query, user).map { it.id }.toMutableSet()
        // The set makes pinning an already pinned id, or unpinning an absent one, leave the set
        // unchanged.
        if (pinned) ids.add(shortcutId) else ids.remove(shortcutId)
        launcherApps.pinShortcuts(key.packageName, ids.toList(), user)
    }

    /**
     * The request to start the app's shortcut configuration activity, in any profile.
     */
    fun getPinIntentSender(info: LauncherActivityInfo): IntentSender? =
        launcherApps.getShortcutConfigActivityIntent(info)

    /**
     * False when the shortcut cannot be started.
     */
    fun startShortcut(packageName: String, id: String?, bounds: Rect?, options: Bundle?, user: UserHandle): Boolean {
        // A null id fails without calling LauncherApps.
        if (id == null) return false
        return try {
            launcherApps.startShortcut(packageName, id, bounds, options, user)
            true
        } catch (e: Exception) {
            ErrorReporter.report(e)
            false
        }
    }

    /**
     * Any failure gives no icon.
     */
    fun getShortcutIcon(shortcut: ShortcutInfo, density: Int): Drawable? = try {
        launcherApps.getShortcutIconDrawable(shortcut, density)
    } catch (e: Exception) {
        null
    }

    /**
     * A null result and any failure both give an empty list.
     */
    private fun queryShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo> = try {
        launcherApps.getShortcuts(query, user) ?: emptyList()
    } catch (e: Exception) {
        // Only the default launcher may read shortcuts; a locked profile has none to give.
        emptyList()
    }

    override fun dispose() {
        // Until this runs, the callback stays registered and keeps starting checks.
        launcherApps.unregisterCallback(callback)
    }

    companion object {
        // Flags of a stored app (SaveSlot.flags).
        const val FLAG_EXTERNAL = 0x2
        const val FLAG_SYSTEM = 0x8
        const val FLAG_EDITABLE = 0x40
        const val FLAG_HIDDEN = 0x80
        const val FLAG_DISABLED = 0x100
        const val FLAG_REMOVED = 0x200
        const val FLAG_USER_OFF = 0x400

        /**
         * Covers every shortcut source: pinned, dynamic and declared in the manifest.
         */
        private const val ALL_SHORTCUTS = LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED or
            LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
    }
}
