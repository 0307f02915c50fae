/*
 * Represents one app component as a launcher item, built from a SaveSlot. The constructor and
 * every later updateFrom call copy the slot's flags, install time and display data, and the flags
 * bitfield then answers the draggable, installed, editable and selectable checks. Launching sends
 * a launcher intent straight to the component when the user is allowed, and otherwise goes through
 * activity.recentApps.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.icon.IconDecoder
import dralalio.launcher.savesystem.sql.IntPair
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.NotificationKey
import dralalio.launcher.util.getViewBounds

class AppShortcut(
    appComponent: AppComponent,
    slot: SaveSlot,
) : ItemInfo(appComponent, NotificationKey(appComponent, slot), IntPair(slot.screen, 0)) {
    val appInfo = ComponentKey(notificationKey, slot.component)
    private var flags: Int = 0
    private var _installTime: Long = 0
    var systemApp = false
        private set
    private val launchIntent by LauncherUtil.lazyValue { launchIntentOf() }
    /**
     * Evaluated once at construction, so a later change in what isUserAllowed returns does not
     * reach this item.
     */
    private val canLaunchDirectly = appComponent.iconDatabase.isUserAllowed(appInfo.user)

    /**
     * Must stay below the fields it writes, because property initializers run in textual order and
     * would overwrite what updateFrom set.
     */
    init {
        updateFrom(slot)
    }

    val installTime: Long
        get() = _installTime

    override fun isDraggable(): Boolean {
        // True only if neither bit 0x100 nor 0x200 is set; for example 0x40 and 0x300 gives 0, so
        // the item is draggable.
        return flags and 0x300 == 0
    }

    override fun launch(
        activity: LauncherActivity,
        view: View?,
        options: ItemOptions?,
        bundle: Bundle?,
    ) {
        try {
            if (canLaunchDirectly) {
                // Bounds are set again before each direct launch, and a null view clears them.
                launchIntent.setSourceBounds(view?.getViewBounds())
                IntentLauncher.launch(context, launchIntent, bundle)
            } else {
                activity.recentApps.launchItem(
                    appInfo,
                    view?.getViewBounds(),
                    bundle
                )
            }
            // Skipped when a launch throws.
            openItem(activity, options)
        } catch (e: Exception) {
            // Non-draggable items shown in a view with options go to IconPackTransition, and all
            // other failures are reported.
            if (!isDraggable() && view != null && options != null) {
                IconPackTransition.launchFromView(activity, view, this)
            } else {
                ErrorReporter.reportLaunchFailure(context)
            }
        }
    }

    override fun isEditable(): Boolean {
        return flags and 0x40 == 0x40
    }

    override val defaultIcon: Drawable? get() {
        return try {
            // Loaded and decoded on every access. A missing icon or any exception yields null.
            launcher.database.sessionDao.loadIcon(record.first)
                ?.let { IconDecoder.decode(it) }
                ?.also { it.isSelectable = isSelectable() }
        } catch (e: Exception) {
            null
        }
    }

    override val isPinned: Boolean get() {
        return isDraggable()
    }

    // An app disabled or removed from the device (flags 0x100, 0x200) stays only as a stored entry.
    override val isInstalled: Boolean
        get() = flags and 0x300 == 0

    fun isSelectable(): Boolean {
        // Mask 0x580 covers bits 0x400, 0x100 and 0x80, so flags 0x200 still count as selectable.
        return flags and 0x580 == 0
    }

    fun uninstall() {
        val uri = Uri.parse("package:${appInfo.packageName}")
        // Tries ACTION_DELETE with the package and class plus the user extra, then a bare
        // ACTION_UNINSTALL_PACKAGE. Only ActivityNotFoundException is caught.
        try {
            context.startActivity(
                Intent(Intent.ACTION_DELETE, uri)
                    .setData(
                        Uri.fromParts(
                            "package",
                            appInfo.packageName,
                            appInfo.className
                        )
                    )
                    .putExtra(Intent.EXTRA_USER, appInfo.user)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e1: ActivityNotFoundException) {
                ErrorReporter.reportUninstallFailure(context)
                ErrorReporter.report(e1)
            }
        }
    }

    fun updateFrom(slot: SaveSlot) {
        // Throws IllegalArgumentException for a slot of another component, because appInfo is
        // fixed at construction.
        require(
            appInfo.packageName == slot.packageName &&
                appInfo.className == slot.component
        ) { "Component name doesn't match: ${appInfo.componentName} vs ${ComponentName(slot.packageName, slot.component)}" }
        systemApp = slot.flags and 8 != 0
        flags = slot.flags
        _installTime = slot.installTime
        bind(
            slot.screen,
            slot.label,
            slot.position,
            null,
            slot.appIcon,
            ScrollSection.ofCharacter(slot.position),
            slot.sortKey,
            slot.priority
        )
    }

    override fun onRectChanged(activity: LauncherActivity, rect: Rect?, bundle: Bundle?) {
        activity.recentApps.showAppDetails(appInfo, rect, bundle)
    }

    /**
     * Targets the exact component, and setFlags replaces any flags already on the intent.
     */
    private fun launchIntentOf(): Intent {
        return Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(appInfo.componentName)
            .setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
