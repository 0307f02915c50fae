/*
 * Manages launcher shortcuts: it loads them into the database once, pins and unpins them, creates
 * new ones and merges in results from the Sesame integration. On construction it registers with
 * the session tracker and the store, and each search start retries the one-time load until the
 * store is ready. Database work runs on the IO dispatcher inside coroutines launched on the
 * launcher. Each write path collects its results in a ShortcutCallback, and `dispatch()` is called
 * on it in the launching coroutine once the IO block returns. Shortcut creation is a round trip:
 * startCreateShortcut starts an activity with request code 5402, and onActivityResult accepts only
 * that code.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.AppComponents
import dralalio.launcher.savesystem.SaveEntryFactory
import dralalio.launcher.savesystem.SaveSystem
import dralalio.launcher.savesystem.sql.IntPair
import dralalio.launcher.sesame.SesameManager
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.DeviceConfig
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.FileMetadata
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.NotificationKey
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.UniqueArrayList
import dralalio.launcher.util.logError
import dralalio.launcher.util.reportError
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

class TaskRunner(
  val launcher: AppComponents,
  private val store: SaveSystem,
) : SearchStateListener, SaveSystem.Listener {
  private var prefs: SharedPreferences =
    launcher.preferences
  private var sesameManager: SesameManager =
    SesameManager(launcher)
  /**
   * In-memory guard for initShortcuts. It is set as soon as the load is started, not when it
   * finishes, so the persisted preference flags are what record a successful load.
   */
  private var initialized = false
  private val itemMatcher = ItemMatcher(launcher)

  init {
    // Registering here means search-start events and store callbacks reach this instance from
    // construction on.
    launcher.sessionTracker.addListener(this)
    store.addListener(this)
  }

  private fun initShortcuts() {
    // Because onSearchStarted calls this on every search, an early return while the store is not
    // ready is retried on a later search.
    if (initialized || !store.isReady) return
    // With the new shortcut API, a set N flag leads to constructing ShortcutMigrator and an unset
    // one to a full load. Without that API, a full load happens only while the BP flag is unset.
    if (DeviceConfig.hasNewShortcutApi) {
      if (prefs.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)) {
        ShortcutMigrator(launcher, this, store)
      } else {
        loadAllNscs()
      }
    } else if (!prefs.getBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)) {
      loadAllNscs()
    }
    initialized = true
  }

  /**
   * Moves cached ids of type 0 into the screen table, each paired with 2 (ids [4, 7] become
   * IntPair(4, 2) and IntPair(7, 2)), and deletes them from the cache. It then builds save entries
   * from every user profile's launcher items, or from ShortcutLoader on older APIs, and inserts
   * them.
   */
  private fun loadAllNscs() {
    launcher.launch {
      var success = false
      withContext(Dispatchers.IO) {
        val cacheDao = launcher.database.cacheDao
        try {
          val ids = cacheDao.getIdsByType(0)
          if (ids.isNotEmpty()) {
            launcher.database.screenDao.insertAll(ids.map { IntPair(it, 2) })
            cacheDao.deleteIds(ids)
          }
        } catch (e: Exception) {
          e.logError()
          // Leaving here keeps success false, so no preference is written and a later instance or
          // resetInitialized repeats the load.
          return@withContext
        }
        val items = if (DeviceConfig.hasNewShortcutApi) {
          launcher.iconDatabase.userProfiles.flatMap(store::getLauncherItems)
        } else {
          ShortcutLoader.getAll(launcher)
        }
        val matcher = QueryMatcher(launcher)
        // mapNotNull drops every item for which the factory returns null, so fewer entries than
        // items may be inserted.
        val entries = items.mapNotNull { SaveEntryFactory.create(launcher, matcher, it, false) }
        try {
          cacheDao.insertEntries(entries)
        } catch (e: Exception) {
          e.logError()
          // Like the first catch, this leaves the preference unset.
          return@withContext
        }
        success = true
      }
      // Runs after the IO block has returned, so the flag is written only once both database steps
      // have finished without throwing.
      setInitializedFlag(success)
    }
  }

  /**
   * Clears both persisted flags and the in-memory guard, then retries at once. If the store is not
   * ready, the next search start does the load instead.
   */
  fun resetInitialized() {
    prefs.edit()
      .putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
      .putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)
      .apply()
    initialized = false
    initShortcuts()
  }

  fun clear() {
  }

  override fun onSearchStarted(time: Long) = initShortcuts()
  override fun onSearchStopped() = Unit

  fun handleItemClick(item: ItemInfo) {
    // Only these three item types are handled; any other type throws SwitchCaseException.
    when (item) {
      is ShortcutItem -> pinSesameShortcut(item.shortcut)
      is LegacyShortcutItem -> launcher.sessionTracker.request(SearchRequest.CONFIGURE_SHORTCUT, item)
      is SavedShortcutItem -> pinShortcut(item)
      else -> throw SwitchCaseException(item.toString())
    }
  }

  fun pinShortcut(item: SavedShortcutItem) = changePinnedState(item, true)

  fun unpinShortcut(item: SavedShortcutItem) = changePinnedState(item, false)

  private fun changePinnedState(item: SavedShortcutItem, value: Boolean) {
    launcher.launch {
      // Items with action 0 on the new shortcut API are pinned through the store. Every other item
      // goes through the cache tables.
      if (item.action == 0 && DeviceConfig.hasNewShortcutApi) {
        withContext(Dispatchers.IO) {
          store.setPinnedState(item.key, item.shortcutId, value)
        }
      } else {
        withContext(Dispatchers.IO) {
          val callback = ShortcutCallback(launcher)
          val cacheDao = launcher.database.cacheDao
          try {
            if (value) {
              // The entry is read again by id. If it is gone, the empty callback is returned, and
              // it is still dispatched.
              val entry = cacheDao.getSavedEntry(item.entry.id)
                ?: return@withContext callback
              SaveEntryFactory.setPinned(entry, value)
              cacheDao.update(entry)
              callback.add(item)
            } else {
              // Unpinning writes the entry's slot back to the screen table and sets its metadata
              // to 1 before removing it from the cache. If any step throws, the error is reported
              // and the callback goes out without the removed entry.
              val entry = item.entry
              with(launcher.database) {
                screenDao.update(entry.id, entry.slot)
                metadataDao.update(entry.key, 1)
              }
              cacheDao.removeEntry(entry.id)
              callback.addRemoved(entry)
            }
          } catch (e: Exception) {
            ErrorReporter.report(e)
          }
          callback
        }.dispatch()
      }
    }
  }

  private fun setInitializedFlag(value: Boolean) {
    // A failed load writes nothing, so the existing flag value stays as it is.
    if (!value) return
    prefs.edit().putBoolean(
      if (DeviceConfig.hasNewShortcutApi) "dralalio.launcher.key.N_SHORTCUTS_INITIALIZED"
      else "dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED",
      true
    ).apply()
  }

  fun getShortcutsFor(item: ItemInfo): List<ItemInfo> {
    val sesameEnabled = sesameManager.isEnabled
    return when (item) {
      is AppShortcut -> {
        val info = item.appInfo
        // When the app info has no user, the icon database's own user is used to look up the
        // serial.
        val user = launcher.iconDatabase.serialNumberFor(info.user ?: launcher.iconDatabase.user)
        val db = launcher.database
        // While Sesame is active and enabled for an enabled user, the result is the cached legacy
        // shortcuts followed by Sesame's component shortcuts, indexed from 0. Two legacy and three
        // Sesame shortcuts give five items. Otherwise only the pinned cache items are used.
        val pinned: List<ItemInfo> = if (sesameManager.isActive() && sesameEnabled
          && launcher.iconDatabase.isUserEnabled(info.user)
        ) {
          val legacy = try {
            db.cacheDao.getLegacyShortcuts(info.packageName, info.className, user)
              .map { SavedShortcutItem(launcher, it) }
          } catch (e: Exception) {
            e.logError()
            emptyList()
          }
          val shortcuts = sesameManager.getComponentShortcuts(info.componentName)
          val new = shortcuts.mapIndexed { i, s -> ShortcutItem(launcher, s, i) }
          if (legacy.isNotEmpty()) {
            legacy + new
          } else {
            new
          }
        } else {
          try {
            db.cacheDao.getPinnedItems(info.packageName, info.className, user)
              .map { SavedShortcutItem(launcher, it) }
          } catch (e: Exception) {
            e.logError()
            emptyList()
          }
        }
        if (!sesameEnabled) {
          pinned
        } else {
          // ItemMatcher results come before the pinned list. If nothing matches, the pinned list
          // is returned alone.
          itemMatcher.match(item)?.let { it.items + pinned } ?: pinned
        }
      }
      is SavedShortcutItem -> if (!sesameEnabled) {
        listOf()
      } else {
        itemMatcher.match(item)?.items ?: listOf()
      }
      else -> listOf()
    }
  }

  val sesameShortcuts: List<SesameShortcut>
    get() = sesameManager.getRecentShortcuts()

  fun forwardIntent(intent: Intent) = sesameManager.launchIntent(intent)

  fun startCreateShortcut(
    activity: Activity,
    item: LegacyShortcutItem,
  ) {
    // apps of other profiles are asked through the pin item request
    if (DeviceConfig.hasPinItemRequest &&
      item.key.user != launcher.iconDatabase.user &&
      item is LegacyShortcutItem.Pinnable
    ) {
      // A null sender returns without any feedback. Both branches use request code 5402, which is
      // the code onActivityResult accepts.
      val intent = store.getPinIntentSender(item.pinIntent) ?: return
      try {
        activity.startIntentSenderForResult(intent, 5402, null, 0, 0, 0)
      } catch (e: IntentSender.SendIntentException) {
        ErrorReporter.showActivityNotFound(activity)
      }
    } else {
      val intent = Intent(Intent.ACTION_CREATE_SHORTCUT)
        .setComponent(item.shortcut.component)
      try {
        activity.startActivityForResult(intent, 5402)
      } catch (e: ActivityNotFoundException) {
        ErrorReporter.showActivityNotFound(activity)
      } catch (e: SecurityException) {
        e.reportError(activity)
      }
    }
  }

  fun createLegacyShortcut(data: Intent) {
    launcher.launch {
      withContext(Dispatchers.IO) {
        val callback = ShortcutCallback(launcher)
        val shortcutIntent = data.getParcelableExtra<Intent>("android.intent.extra.shortcut.INTENT")
        // An invalid extra produces an empty callback, which is still dispatched.
        if (LauncherUtil.isInvalidShortcutIntent(shortcutIntent)) {
          return@withContext callback
        }
        val cacheDao = launcher.database.cacheDao
        try {
          val entry = SaveEntryFactory.fromIntent(launcher, QueryMatcher(launcher), data)
          SaveEntryFactory.setPinned(entry, true)
          cacheDao.insert(entry)
          // The entry is read back by key to get its id. A missing id throws into the catch below,
          // so nothing is added to the callback.
          val id = cacheDao.getIdByKey(entry.key) ?: throw IllegalStateException("id is null")
          entry.id = id
          callback.add(SavedShortcutItem(launcher, entry))
        } catch (e: Exception) {
          ErrorReporter.report(e)
        }
        callback
      }.dispatch()
    }
  }

  fun addSesameShortcut(item: SesameShortcut) = sesameManager.runShortcut(item)

  /**
   * By default the action is derived from the shortcut's own actions.
   */
  fun pinSesameShortcut(
    shortcut: SesameShortcut,
    key: ComponentKey? = null,
    action: ShortcutAction? = ShortcutActions.fromActions(shortcut.actions)
  ) {
    val item = sesameManager.createShortcutItem(store, shortcut)
    if (item != null) {
      // An item that already exists and is pinned is reported as an error and left as it is.
      if (item.isPinned) {
        RuntimeException("Shortcut is already pinned").reportError(launcher.context)
        return
      }
      launcher.launch {
        val saved = withContext(Dispatchers.IO) {
          // The cache is searched by package, user serial and label. A match is pinned through
          // pinShortcut, which launches its own coroutine; no match does nothing.
          launcher.database.cacheDao.getSavedItemFor(item.packageName, item.userSerial, item.label.toString())
            ?.let { SavedShortcutItem(launcher, it) }
        }
        if (saved != null) {
          pinShortcut(saved)
        }
      }
    } else {
      launcher.launch {
        withContext(Dispatchers.IO) {
          val cacheDao = launcher.database.cacheDao
          val callback = ShortcutCallback(launcher)
          try {
            // No existing item exists, so a new pinned entry is built and inserted. Its id is then
            // looked up by package and key.
            val entry = SaveEntryFactory.fromSesame(launcher, QueryMatcher(launcher), shortcut, key, action)
            SaveEntryFactory.setPinned(entry, true)
            cacheDao.insert(entry)
            val id = cacheDao.getId(entry.packageName, entry.key)
              ?: throw IllegalStateException("id is null")
            entry.id = id
            callback.add(SavedShortcutItem(launcher, entry))
          } catch (e: Exception) {
            ErrorReporter.report(e)
          }
          callback
        }.dispatch()
      }
    }
  }

  fun getSesameIntent(key: PackageUserKey): Intent? = sesameManager.getConfigIntent(NotificationKey(launcher, key.packageName, key.userSerial))

  fun canUseSesame(enabled: Boolean, preference: TwoStatePreference?): Boolean =
    sesameManager.setIntegrationEnabled(enabled, preference)

  /**
   * Returns null without querying while the integration is disabled.
   */
  fun searchSesame(query: String, callback: SuggestOnComplete): SearchResults? =
    when (sesameManager.isEnabled) {
      true -> sesameManager.search(query, callback)
      false -> null
    }

  fun getAppShortcuts(): List<ItemInfo> {
    // Store items always come first in the result.
    val storeItems = store.getItemsFor(null)
    return if (sesameManager.isActive()) {
        // While Sesame is active, the result appends Sesame app shortcuts, indexed from 0, and the
        // cached shortcuts of the enabled user serials.
        val shorts = sesameManager.getAppShortcuts().mapIndexed { i, s -> ShortcutItem(launcher, s, i) }
        val legacy = try {
          launcher.database.cacheDao.getShortcutsForUsers(launcher.iconDatabase.enabledUserSerials)
            .map { SavedShortcutItem(launcher, it) }
        } catch (e: Exception) {
          e.logError()
          emptyList()
        }
        storeItems + shorts + legacy
      } else {
        // When Sesame is inactive, cached legacy shortcuts are added only once the store is ready;
        // before that, only store items are returned.
        val legacy = if (store.isReady) {
          try {
            launcher.database.cacheDao.allLegacyShortcuts
              .map { SavedShortcutItem(launcher, it) }
          } catch (e: Exception) {
            e.logError()
            emptyList()
          }
        } else emptyList()
        storeItems + legacy
      }
  }

  fun showShortcutError(item: SavedShortcutItem) {
    val context = launcher.context
    // This path needs user serial 0, bit 0x20 clear in flags and the new API. Flags 0x21 have the
    // bit set, so they fall through to the generic toast.
    val nsc = item.user == 0L &&
        (item.flags and 0x20) != 0x20 && DeviceConfig.hasNewShortcutApi
    if (nsc) {
      // When the launcher is not the default home, a hint toast is shown instead of the shortcut's
      // own description.
      if (!LauncherUtil.isDefaultHome(context)) {
        val appName = context.getString(R.string.app_name_untranslated)
        val hint = context.getString(R.string.error_shortcut_not_default, appName)
        Toast.makeText(context, hint, Toast.LENGTH_LONG).show()
        return
      }
      launcher.launch {
        val text = withContext(Dispatchers.Default) {
          store.getSavedItem(item.key.packageName, item.key.user, item.shortcutId)
            ?.description
        }.let {
          // A null or empty description falls back to the generic unavailable string.
          if (!it.isNullOrEmpty()) it
          else null
        } ?: context.getString(R.string.shortcut_not_available)
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
      }
    } else ErrorReporter.showToast(context, R.string.error_shortcut_not_available)
  }

  fun startShortcut(
    packageName: String,
    id: String?,
    sourceBounds: Rect?,
    launchOptions: Bundle?,
    user: UserHandle
  ): Boolean =
    store.startShortcut(packageName, id, sourceBounds, launchOptions, user)

  /**
   * ShortcutChangeTask runs on the IO dispatcher, and the object its run() returns is dispatched
   * after the block ends.
   */
  override fun onShortcutsChanged(data: UniqueArrayList<FileMetadata>) {
    launcher.launch {
      withContext(Dispatchers.IO) {
        ShortcutChangeTask(launcher, store, data).run()
      }.dispatch()
    }
  }

  /**
   * @return false if the result does not belong to a shortcut creation request
   */
  fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ): Boolean {
    // Returning false lets the caller pass other request codes elsewhere.
    if (requestCode != 5402) return false
    // A cancelled result or a missing data intent is still claimed by returning true, but nothing
    // is created.
    if (resultCode == Activity.RESULT_OK && data != null) {
      if (DeviceConfig.hasPinItemRequest) {
        // A valid shortcut pin request is accepted, and a failed accept shows a pin error. Any
        // other request is reported. Either way the method returns here, and only a missing
        // request falls through to legacy creation.
        LauncherUtil.getPinItemRequest(data)?.let { request ->
          if (request.requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT &&
            request.isValid
          ) {
            if (!request.accept())
              ErrorReporter.showPinError(launcher.context)
          } else {
            IllegalArgumentException("Pin item request invalid. Type: ${request.requestType}, isValid: ${request.isValid}")
              .reportError(launcher.context)
          }
          return true
        }
      }
      createLegacyShortcut(data)
    }
    return true
  }
}
