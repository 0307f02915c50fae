/*
 * Keeps an in-memory map from notification keys to groups of notification items, fed by a
 * notification listener, and turns it into badge dots, expandable launcher items and a media card.
 * Single posts and removals arrive through onNotificationChanged. syncActiveNotifications rebuilds
 * the map from the full active list by stamping the items it matches and dropping the rest, while
 * syncIfDirty only replaces items whose ranking changed. Group changes are batched for 250 ms
 * before the host refreshes them. Media controllers are matched by package to media-style items to
 * choose the entry the primary presenter shows.
 */
package dralalio.launcher.notification

import android.content.Context
import android.media.session.MediaController
import android.os.Build
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.widget.Toast

import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.DeviceConfig
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.NotificationKey
import dralalio.launcher.util.UniqueArrayList

import unnamed.AppShortcut
import unnamed.ExpandableItemBase as BaseItem
import unnamed.CapacityUtils
import unnamed.DialogType
import unnamed.IndexedListenerAdapter
import unnamed.InfoItem
import unnamed.ItemInfo
import unnamed.ItemOptions as ItemModel
import unnamed.PromptType
import dralalio.launcher.util.ErrorReporter.report
import dralalio.launcher.util.ErrorReporter.showActivityFallbackError as openFallback

/**
 * Acts both as the listener's callback target and as the listener for entry groups, so group
 * changes come back through onGroupChanged.
 */
class NotificationDotsController(private val host: LauncherActivity): NotificationListener.GlanceListener, EntryGroup.Listener {

  private val prefs = host.preferences

  private val entryMap = EntryGroupMap(this)
  /**
   * Keys collected while a 250 ms batch is pending; the list is non-empty only between the first
   * add and the delayed flush.
   */
  private val pendingKeys = UniqueArrayList<NotificationKey>()

  private var mediaControllers: List<MediaController> = emptyList()

  /**
   * Set by onRankingUpdate and cleared only after a successful fetch of the active list, so a
   * failed fetch leaves the map marked for another pass.
   */
  private var needsSync = false
  /**
   * Raised whenever the listener seems unbound or access is missing; isAccessJustGranted reads it
   * to spot access that has come back since.
   */
  private var rebindPending = false

  /**
   * Scratch key and ranking that many methods overwrite on each call. Read them right away, and
   * never keep a reference across calls.
   */
  private val currentKey = NotificationKey()
  private val ranking = NotificationListenerService.Ranking()

  init {
    host.syncManager.feedListeners.addListener(object: IndexedListenerAdapter(null) {
      // The replaced item's position is passed on as the setting id, so only the position
      // onSettingChanged checks has any effect.
      override fun onItemReplaced(position: Int, oldItem: ItemInfo, newItem: ItemInfo) = onSettingChanged(position, oldItem, newItem)

      override fun onItemsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, updated: List<ItemInfo>) {
        if (!removed.isEmpty()) {
          for (item in removed) {
            // Only app shortcuts carry a notification key, so disposing their group drops the dots
            // of an app removed from the feed.
            if (item is AppShortcut) {
              entryMap[item.notificationKey]?.dispose()
            }
          }
        }
      }
    })
  }

  fun isAccessJustGranted(): Boolean {
    // True only while a rebind was flagged and the access check now passes.
    return rebindPending && !isAccessMissing()
  }

  private fun isListenerEnabled(): Boolean {
    val ctx = host.context
    val servicesList = Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners")
    val componentName = NotificationListener.getComponentName(ctx)
    // The secure setting is one string listing enabled listener components, so a substring test
    // covers both the full and the short flattened name; a null setting counts as disabled.
    return servicesList != null && (servicesList.contains(componentName.flattenToString()) || servicesList.contains(componentName.flattenToShortString()))
  }

  private fun isAccessMissing(): Boolean {
    return NotificationListener.isAccessGranted() || !this.isDotsEnabled() || !isListenerEnabled()
  }

  fun launchAccessDialog() {
    host.sessionTracker.showDialog(DialogType.LAUNCH_NOTIFICATION_ACCESS_DIALOG)
  }

  fun buildDebugLog(): StringBuilder? {
    // Returns null when no listener instance exists or the active list can't be read; the failure
    // is reported instead of thrown.
    val listener = NotificationListener.instance() ?: return null
    val sb = StringBuilder()
    val list: Array<StatusBarNotification>
    try {
      list = listener.getActiveNotifications()
    } catch (e: Exception) {
      report(e)
      return null
    }
    sb.append(host.context.getString(R.string.dialog_notif_log_disclaimer)).append('\n')
      .append("\nDevice: ").append(Build.PRODUCT)
      .append("\nManufacturer: ").append(Build.BRAND)
      .append("\nAndroid version: ").append(Build.VERSION.SDK_INT)
      .append("\nNo. of visible notifications: ").append(list.size).append('\n').append('\n')
    for (sbn in list) {
      appendNotification(sbn, sb, listener)
    }
    return sb
  }

  // One block of the debug log: what the notification is and how it is ranked, not its content.
  private fun appendNotification(sbn: StatusBarNotification, sb: StringBuilder, listener: NotificationListener) {
    val notification = sbn.notification
    // Uses the shared ranking object, so it is read right away; when no ranking exists, importance
    // and badge print as "null".
    val ranking = getRanking(listener, sbn)
    sb.append("Package: ").append(sbn.packageName)
      .append("\nKey: ").append(sbn.key)
      .append("\nPosted: ").append(sbn.postTime)
      .append("\nGroup: ").append(notification.group)
      .append("\nCategory: ").append(notification.category)
      .append("\nTemplate: ").append(notification.extras.getString(android.app.Notification.EXTRA_TEMPLATE))
      .append("\nFlags: ").append(Integer.toHexString(notification.flags))
      .append("\nImportance: ").append(ranking?.importance)
      .append("\nCan show badge: ").append(ranking?.canShowBadge())
      .append('\n').append('\n')
  }

  fun hasNotificationAccess(): Boolean {
    // Either the listener's own flag or an entry in the secure settings list is enough.
    return NotificationListener.isAccessGranted() || isListenerEnabled()
  }

  fun refreshIfEnabled() {
    if (this.isDotsEnabled()) {
      scheduleRebind()
    }
  }

  fun isBadgingEnabled(): Boolean {
    // Devices that are not Samsung always count as enabled. On Samsung a missing setting defaults
    // to 1, which also counts as enabled.
    if (!DeviceConfig.IS_SAMSUNG) return true
    return Settings.Secure.getInt(host.context.getContentResolver(), "notification_badging", 1) == 1
  }

  /**
   * A lighter pass than syncActiveNotifications: it only replaces existing items whose ranking
   * changed. It neither adds unknown notifications nor removes stale ones.
   */
  fun syncIfDirty() {
    if (this.needsSync && isDotsEnabled()) {
      val listener = NotificationListener.instance() ?: return
      val list: Array<StatusBarNotification>? = try {
        listener.getActiveNotifications()
      } catch (e: SecurityException) {
        null
      } catch (e: OutOfMemoryError) {
        null
      } catch (e: Exception) {
        report(e)
        null
      }
      if (list != null) {
        for (sbn in list) {
          currentKey.updateFrom(sbn)
          // Notifications without a ranking are ignored, just as in the full sync.
          if (!listener.getRanking(sbn, ranking)) continue
          val entryGroup = entryMap[currentKey]
          if (entryGroup != null) {
            for (item in entryGroup.getItems()) {
              // Stops at the first item with a matching post time, so at most one replacement is
              // added for each notification.
              if (item.matchesNotificationTime(sbn)) {
                if (!item.isUnchanged(ranking)) {
                  entryMap.add(NotificationItem(sbn, host, ranking))
                }
                break
              }
            }
          }
        }
        needsSync = false
        host.scopeHolder.scheduleRefresh()
      }
    }
  }

  override fun onSyncRequested() {
    // A full sync can build many items, and running out of memory here is swallowed, so the map is
    // left as it was.
    try {
      syncActiveNotifications()
    } catch (e: OutOfMemoryError) {}
  }

  override fun onListenerUnavailable() {
    val presenter = host.lifecycleHelper.presenter
    // Flags the rebind before the prompts, and the sync that follows clears all entries if no
    // listener instance remains.
    rebindPending = true
    if (presenter != null) {
      val dispatcher = presenter.messageDispatcher
      dispatcher.dispatch(PromptType.NOTIF_NO_PERMISSION)
      dispatcher.dispatch(PromptType.NOTIF_ENABLE_DOTS)
      dispatcher.dispatch(PromptType.NOTIF_LISTENER_BROKEN)
    }
    this.onSyncRequested()
  }

  /**
   * Rebuilds the map so it matches the active list. Items that are matched and unchanged get this
   * pass's timestamp, and changed or unknown notifications get a new item with that timestamp.
   * Anything still carrying an older timestamp is then removed, with the media card updated for
   * each change.
   */
  private fun syncActiveNotifications() {
    if (!this.isDotsEnabled()) {
      this.clearEntries()
      return
    }
    val listener = NotificationListener.instance()
    if (listener == null){
      this.clearEntries()
      return
    }
    val list: Array<StatusBarNotification>?
    try {
      list = listener.getActiveNotifications()
    } catch (e: SecurityException) {
      // A denied or failed fetch returns before needsSync is cleared, so the current entries stay
      // until a later sync succeeds.
      return
    } catch (e: OutOfMemoryError) {
      return
    } catch (e: Exception) {
      report(e)
      return
    }
    if (list != null) {
      val timestamp = System.currentTimeMillis()
      var skipped = 0
      for (sbn in list) {
        currentKey.updateFrom(sbn)
        if (!listener.getRanking(sbn, ranking)) {
          skipped++
          continue
        }
        val entryGroup = entryMap[currentKey]
        var needsNew = true
        if (entryGroup != null) {
          for (item in entryGroup.getItems()) {
            if (item.matchesNotificationTime(sbn)) {
              // A changed item keeps its old timestamp and a replacement is created. If the old
              // item is still in the map, the removal pass below drops it.
              if (item.isUnchanged(ranking)) {
                item.timestamp = timestamp
                needsNew = false
              }
              break
            }
          }
        }
        if (needsNew) {
          val newItem = NotificationItem(sbn, host, ranking, timestamp)
          entryMap.add(newItem)
          updateMediaSession(newItem, true)
        }
      }
      // entries not touched in this pass no longer have an active notification
      val removeCount = entryMap.baseSize() - list.size + skipped
      if (removeCount > 0) {
        val toRemove = ArrayList<NotificationItem>(removeCount)
        for ((_, group) in entryMap.entries) {
          for (item in group.getItems()) {
            if (timestamp != item.timestamp) {
              toRemove.add(item)
            }
          }
        }
        for (item in toRemove) {
          entryMap.remove(item)
          updateMediaSession(item, false)
        }
      } else if (removeCount < 0) {
        // A negative count means more notifications than stored items, which is reported rather
        // than acted on.
        report(RuntimeException("removeCount ($removeCount) < 0"))
      }
      needsSync = false
      host.scopeHolder.scheduleRefresh()
    }
  }

  fun setDotsEnabled(enabled: Boolean) {
    // apply() writes in the background, and refreshIfEnabled reads the in-memory value at once.
    // Turning dots off schedules nothing here; the next full sync clears the entries.
    prefs.edit().putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", enabled).apply()
    this.refreshIfEnabled()
  }

  fun findMatchingEntry(item: NotificationItem): NotificationItem? {
    // Looks up the group by the item's own key info and returns the stored item that isSameItem
    // accepts, or null.
    val group = entryMap[item.notificationInfo]
    if (group != null) {
      for (other in group.getItems()) {
        if (item.isSameItem(other)) {
          return other
        }
      }
    }
    return null
  }

  fun scheduleRebind() {
    // When the access check already fails there is nothing to wait for, so the flag is set and no
    // timers start.
    rebindPending = isAccessMissing()
    if (rebindPending) return
    // if the listener is still not connected after a minute, request a rebind and warn when that fails too
    android.os.Handler().postDelayed(fun() {
      if (isAccessMissing()) {
        rebindPending = true
        return
      }
      LauncherUtil.reEnableNotificationListener(host.context)
      // Re-enabling the listener is given a second minute; afterwards the flag is always set, and
      // the broken-listener prompt goes out only when the access check passes.
      android.os.Handler().postDelayed(fun() {
        val restarted = isAccessMissing()
        rebindPending = true
        if (restarted) {
          return
        }
        host.lifecycleHelper.requirePrimaryState().messageDispatcher.dispatch(PromptType.NOTIF_LISTENER_BROKEN)
      }, 60000)
    }, 60000)
  }

  fun isDotsEnabled(): Boolean {
    // Dots default to on until the preference is written.
    return prefs.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true)
  }

  private fun findPrimaryEntry(key: NotificationKey?): NotificationItem? {
    if (key == null) return null
    val group = entryMap[key]
    if (group != null) {
      return group.getPrimary()
    }
    return null
  }

  /**
   * Returns the shared ranking field, filled in for this notification, so a later call or sync
   * overwrites the returned object.
   */
  fun getRanking(listener: NotificationListener, sbn: StatusBarNotification): NotificationListenerService.Ranking? {
    val ranking = this.ranking
    if (listener.getRanking(sbn, ranking)) {
      return ranking
    }
    return null
  }

  /**
   * Builds one dot per supported item in stored order, skipping a group summary when the next item
   * shares its group. For items [A(g1, summary), B(g1), C(g2, summary)], A is dropped because B
   * follows in g1, while C stays because no g2 item follows; the result is B and C at indices 0
   * and 1.
   */
  fun getVisibleDots(key: NotificationKey): List<BadgeItem> {
    val group = entryMap[key]
    if (group != null) {
      val items = group.getItems()
      val size = items.size
      if (size < 2) {
        // With zero or one item no grouping is needed, and a single item becomes a dot even if it
        // is unsupported.
        return if (items.isEmpty()) emptyList() else listOf(BadgeItem(host, items[0], 0, false))
      }
      val dots = ArrayList<BadgeItem>(CapacityUtils.capacity(16, size))
      var prevGroupKey: String? = null
      var hasSummary = false
      for (i in 0 until size) {
        val item = items[i]
        val currentGroupKey = item.groupKey
        if (prevGroupKey == null || prevGroupKey != currentGroupKey) {
          // The lookahead runs only when the group key changes, so hasSummary is decided once for
          // each run of consecutive items. A null key never matches, so hasSummary is false for
          // it.
          val nextGroupKey = if (size > i + 1) items[i + 1].groupKey else null
          hasSummary = nextGroupKey != null && nextGroupKey == currentGroupKey
          prevGroupKey = currentGroupKey
        }
        if (item.isSupported) {
          if (!hasSummary || !item.isGroupSummary) {
            dots.add(BadgeItem(host, item, dots.size, false))
          }
        }
      }
      if (dots.size > 1) {
        // When there is more than one dot, each one is cleared of selection.
        for (dot in dots) {
          dot.setSelected(false)
        }
      }
      return dots
    }
    return emptyList()
  }

  /**
   * Returns the first summary sharing mine's group key, but only if no other non-summary item
   * shares that key. A group with exactly one item, or none at all, gives null.
   */
  fun findGroupSummary(mine: NotificationItem): NotificationItem? {
    val group = entryMap[mine.notificationInfo]
    if (group != null && group.getItems().size != 1) {
      var summary: NotificationItem? = null
      for (other in group.getItems()) {
        if (mine.groupKey == other.groupKey) {
          if (other.isGroupSummary) {
            if (summary == null) {
              summary = other
            }
          } else if (mine != other) {
            return null
          }
        }
      }
      return summary
    }
    return null
  }

  override fun onGroupChanged(key: NotificationKey) {
    // Only the first key of a batch posts the flush, and keys that add does not insert are
    // ignored. Every key added within the 250 ms lands in the same setItems call.
    if (pendingKeys.add(key) && pendingKeys.size == 1) {
      android.os.Handler().postDelayed({
        host.lifecycleHelper.setItems(pendingKeys)
        pendingKeys.clear()
      }, 250)
    }
  }

  override fun onNotificationChanged(sbn: StatusBarNotification, posted: Boolean, rankingMap: NotificationListenerService.RankingMap?) {
    if (!isDotsEnabled()) return
    var removedItem: NotificationItem? = null
    currentKey.updateFrom(sbn)
    if (posted) {
      // A post without a ranking in the supplied map is dropped before any item is built.
      if (!NotificationListener.getRanking(sbn, rankingMap, ranking)) return
      val item = NotificationItem(sbn, host, ranking)
      entryMap.add(item)
      updateMediaSession(item, true)
    } else {
      val group = entryMap.get(currentKey)
      if (group != null) {
        for (entry in group.getItems()) {
          // Removal matches by notification key, not by post time, so the removed stored item is
          // found even if it was created in an earlier sync.
          if (entry.matchesKey(sbn)) {
            removedItem = entry
            break
          }
        }
      }
      if (removedItem != null) {
        entryMap.remove(removedItem)
        updateMediaSession(removedItem, false)
      }
    }
    // currentKey was set from this notification, so only its entry is refreshed; the flag tells
    // the refresh whether this was a removal.
    host.scopeHolder.scheduleRefresh(currentKey, !posted)
  }

  override fun onRankingUpdate(rankingMap: NotificationListenerService.RankingMap) {
    // Ranking updates are only acted on for EMUI devices. The sync runs now if the scope is
    // attached, otherwise it waits until syncIfDirty is called.
    if (!DeviceConfig.IS_EMUI) return
    needsSync = true
    if (host.scopeHolder.isAttached()) {
      this.syncIfDirty()
    }
  }

  private fun clearEntries() {
    // An empty map skips the refresh so that repeated clears cost nothing.
    if (entryMap.isEmpty()) return
    entryMap.clear()
    host.scopeHolder.scheduleRefresh()
  }

  /**
   * The item currently shown on the media card, or null when the card is cleared.
   */
  private var activeEntry: NotificationItem? = null

  /**
   * On add, an item becomes active if it replaces the active item or is a media-style item from a
   * controller's package that differs from the explanation item's package. On removal of the
   * active item, the first controller with a media-style item in its package group takes over,
   * otherwise the card is cleared.
   */
  private fun updateMediaSession(entry: NotificationItem, added: Boolean) {
    val media = this.activeEntry
    var activeMediaPkg: String? = null
    if (added) {
      if (mediaControllers.isEmpty()) return
      if (media != null && entry.isSameItem(media)) {
        activeEntry = entry
        // The same item was posted again, so the card content is updated in place rather than
        // reassigned to a controller.
        host.lifecycleHelper.requirePrimaryState().updateNotificationCard(entry)
        return
      }
      if (!entry.isMediaStyle) {
        return
      }
      val title = host.syncManager.feedListeners.explanationItem
      if (title != null) {
        activeMediaPkg = title.notificationKey.packageName
      }
      for (ctrl in mediaControllers) {
        if (entry.notificationInfo.packageName == ctrl.getPackageName() && activeMediaPkg != ctrl.getPackageName()) {
          activeEntry = entry
          host.lifecycleHelper.requirePrimaryState().setNotificationInfo(ControllerEntryPair(ctrl, entry))
          return
        }
      }
    } else if (media != null && media.isSameItem(entry)) {
      val presenter = host.lifecycleHelper.requirePrimaryState()
      activeEntry = null
      if (mediaControllers.isNotEmpty()) {
        for (ctrl in mediaControllers) {
          val group = entryMap[NotificationKey(ctrl.getPackageName(), host.iconDatabase.user)]
          if (group != null) {
            val mediaEntry = group.getItems().firstOrNull { it.isMediaStyle }
            if (mediaEntry != null) {
              activeEntry = mediaEntry
              presenter.setNotificationInfo(ControllerEntryPair(ctrl, mediaEntry))
              return
            }
          }
        }
      }
      presenter.setNotificationInfo(null)
    }
  }

  override fun onActiveSessionsChanged(controllers: List<MediaController>) {
    // Skips the refresh only when there were no sessions before and none now; any other change
    // re-picks the media card.
    if (controllers.isEmpty() && mediaControllers.isEmpty()) return
    this.mediaControllers = controllers
    refreshMediaSession()
  }

  fun onSettingChanged(settingId: Int, oldItem: ItemInfo, newItem: ItemInfo) {
    // Only setting 5 triggers a refresh; other positions are ignored.
    if (settingId == 5) {
      refreshMediaSession()
    }
  }

  /**
   * Re-picks the media card from scratch. The first controller in list order whose package differs
   * from the explanation item's and whose group has a media-style item wins. With no such
   * controller the card is cleared.
   */
  private fun refreshMediaSession() {
    val presenter = host.lifecycleHelper.requirePrimaryState()
    if (!mediaControllers.isEmpty()) {
      val title = host.syncManager.feedListeners.explanationItem
      val pkg = if (title == null) null else title.notificationKey.packageName
      for (ctrl in mediaControllers) {
        if (pkg == ctrl.getPackageName()) continue
        val group = entryMap[NotificationKey(ctrl.getPackageName(), host.iconDatabase.user)]
        if (group != null) {
          for (item in group.getItems()) {
            if (item.isMediaStyle) {
              activeEntry = item
              presenter.setNotificationInfo(ControllerEntryPair(ctrl, item))
              return
            }
          }
        }
      }
    }
    activeEntry = null
    presenter.setNotificationInfo(null)
  }

  /**
   * Unwraps an existing expandable view first so that wrappers never nest. It then wraps again
   * only when the shortcut is selectable and its primary notification is expandable; otherwise the
   * plain model comes back, which drops a stale wrapper. Rows that are not app shortcuts are
   * returned unchanged.
   */
  fun wrapWithBadge(row: ItemModel): ItemModel {
    var item = row
    val info = (row as? InfoItem)?.itemInfo
    var entry: NotificationItem? = null
    val shortcut = info as? AppShortcut
    if (shortcut != null) {
      if (shortcut.isSelectable()) {
        entry = findPrimaryEntry(shortcut.notificationKey)
      }
      val wrapped = item as? ExpandableItemView
      if (wrapped != null) {
        item = wrapped.model as ItemModel
      }
      if (entry != null && entry.isExpandable) {
        val model = item
        val base = model as? BaseItem
        if (base != null) {
          item = ExpandableItemView(host, base, entry)
        } else {
          item = ExpandableItemView(host, model, entry)
        }
      }
    }
    return item
  }

  /**
   * Carries a media controller together with the notification item that the presenter shows for
   * it.
   */
  class ControllerEntryPair constructor(val controller: MediaController, val entry: NotificationItem)

  fun getEntryGroup(key: NotificationKey): EntryGroup? {
    return entryMap[key]
  }

  companion object {

    fun openBadgeSettings(context: Context) {
      val subBundle = android.os.Bundle()
      // The fragment key is passed both as a top-level extra and inside the args bundle, so the
      // badging row can be highlighted either way.
      subBundle.putString(":settings:fragment_args_key", "notification_badging")
      val intent = android.content.Intent("android.settings.NOTIFICATION_SETTINGS")
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
        .putExtra(":settings:fragment_args_key", "notification_badging")
        .putExtra(":settings:show_fragment_args", subBundle)
      try {
        context.startActivity(intent)
      } catch (e: android.content.ActivityNotFoundException) {
        // Without a settings screen for this intent, a fallback screen opens and the failure is
        // still reported.
        openFallback(context)
        report(e)
      }
    }

    fun openListenerSettings(context: Context) {
      val name = NotificationListener.getComponentName(context)
      val subBundle = android.os.Bundle()
      subBundle.putString(":settings:fragment_args_key", name.flattenToString())
      val intent = android.content.Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
        .putExtra(":settings:fragment_args_key", name.flattenToString())
        .putExtra(":settings:show_fragment_args", subBundle)
      try {
        context.startActivity(intent)
        // The toast shows only after the settings screen started, and names the app so the user
        // knows which entry to enable.
        Toast.makeText(context, context.getString(R.string.notification_access_toast, context.getText(R.string.app_name_untranslated)), Toast.LENGTH_LONG).show()
      } catch (e: android.content.ActivityNotFoundException) {
        openFallback(context)
        report(e)
      }
    }
  }
}
