/*
 * Builds the option rows for a details dialog about one item (app, saved shortcut, widget,
 * shortcut, actions or clock item), or the settings and pro rows, and runs the matching action
 * when a row is clicked. The constructor picks a builder from the item's type. Each builder makes
 * rows with createDetailItem or createSwitchItem and adds them to a SortedList, which forwards
 * each change to RecyclerView notifications. Options held back go into `items`, and clicking the
 * "more" row adds a divider and those rows. Each view holder registers one click listener; a click
 * finds its row by position, acts on the row's action, then dismisses the dialog unless the branch
 * returned early.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.LaunchOptions
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.PendingIntentHelper
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections
import java.util.Comparator

class DetailsAdapter(
    private val activity: LauncherActivity,
    private val dialog: DetailsDialog,
    private val viewModel: IconPackTransition,
    fromSesame: Boolean
) : RecyclerView.Adapter<DetailsAdapter.BaseViewHolder>() {

    private val context: Context = activity.context
    /**
     * Orders the rows. The SortedList callback below calls it on every add, so row order comes
     * from here and not from the order rows are added.
     */
    private val comparator: DetailItemComparator = DetailItemComparator()
    /**
     * Options held back until "more" is clicked. addAppOptions fills it, the app and
     * dynamic-shortcut builders check it before adding the "more" row, and submitItems moves it
     * into rows.
     */
    private val items: ArrayList<DetailItem> = ArrayList()
    // "more" entry that expands the collapsed options
    private val moreItem: DetailItem by LauncherUtil.lazyValue { ClickableDetailItem(LauncherEvent.MORE, IdGenerator.nextId(), DetailViewType.DVT_MORE) }
    /**
     * Read once at construction. Widget and actions clicks cast this value, while getAppInfo reads
     * viewModel.itemInfo again on each call.
     */
    private val itemInfo = viewModel.itemInfo

    /**
     * Keeps rows sorted with comparator and reports each insert, move, change and removal to the
     * adapter. Rows match by id only, and contents never count as equal, so a row that is added
     * again with a known id is reported as changed.
     */
    private val rows: SortedList<DetailItem> = SortedList(DetailItem::class.java, object : SortedList.Callback<DetailItem>() {
        override fun onInserted(position: Int, count: Int) = this@DetailsAdapter.notifyItemRangeInserted(position, count)
        override fun compare(a: DetailItem, b: DetailItem): Int = comparator.compare(a, b)
        override fun onMoved(fromPosition: Int, toPosition: Int) = this@DetailsAdapter.notifyItemMoved(fromPosition, toPosition)
        override fun onChanged(position: Int, count: Int) = this@DetailsAdapter.notifyItemRangeChanged(position, count)
        override fun areItemsTheSame(a: DetailItem, b: DetailItem): Boolean = a.id == b.id
        override fun areContentsTheSame(a: DetailItem, b: DetailItem): Boolean = false
        override fun onRemoved(position: Int, count: Int) = this@DetailsAdapter.notifyItemRangeRemoved(position, count)
    })

    /**
     * This block comes after the property initializers above, so comparator and rows already exist
     * when the rows are built. Stable ids work together with getItemId, which returns each row's
     * generated id.
     */
    init {
        setHasStableIds(true)
        addListItemsInit(fromSesame)
    }

    /**
     * fromSesame wins over the item type and gives only the settings rows. Otherwise the runtime
     * type of itemInfo picks a builder, and any type not listed throws, so the adapter cannot be
     * built.
     */
    private fun addListItemsInit(fromSesame: Boolean) {
        if (fromSesame) {
            addSesameOrSettingsItems()
            return
        }
        when (itemInfo) {
            is AppShortcut -> addAppItems(itemInfo)
            is SavedShortcutItem -> addShortcutItems(itemInfo)
            is WidgetItem -> addWidgetItems(itemInfo)
            is ShortcutItem -> addSesameItems(itemInfo)
            is ActionsItem -> addActionItems(itemInfo)
            is ClockView.ClockItem -> addClockItems(itemInfo)
            else -> throw SwitchCaseException("wrong itemInfo type")
        }
    }

    /**
     * The settings row is always added. The pro row is added only for users who are not pro, so
     * there are one or two rows.
     */
    private fun addSesameOrSettingsItems() {
        val list = ArrayList<DetailItem>(8)
        addItem(list, LauncherEvent.OPEN_SETTINGS, null)
        if (!activity.shortcutHelper.state.isPro) {
            addItem(list, LauncherEvent.OPEN_PRO_SCREEN, null)
        }
        rows.addAll(list)
    }
    
    /**
     * Finds the item the app actions apply to. An ItemInfo is used as it is, an ActionsItem gives
     * its wrapped itemInfo, and any other value throws. Click handlers call this when they run, so
     * they see the current viewModel.itemInfo.
     */
    private fun getAppInfo(): ItemInfo {
        val itemInfo = viewModel.itemInfo
        itemInfo.let { info ->
            return when (info) {
                is ItemInfo -> info
                is ActionsItem -> info.itemInfo
                else -> throw SwitchCaseException(itemInfo.toString())
            }
        }
    }

    /**
     * Runs only from the "more" click. The divider and the held-back rows are placed by the
     * comparator among the existing rows, not appended at the end. Removing the "more" row
     * afterwards means expanding can happen only once.
     */
    private fun submitItems() {
        rows.add(createDivider(LauncherEvent.EXPANDED_DIVIDER))
        rows.addAll(items)
        rows.remove(moreItem)
    }

    /**
     * The app row is always added. The Sesame row is added only when an intent exists, because its
     * click handler asserts that intent is non-null.
     */
    private fun addActionItems(actions: ActionsItem) {
        val list = ArrayList<DetailItem>(8)
        addItem(list, LauncherEvent.ACTIONS_APP, null)
        if (actions.intent != null) {
            addItem(list, LauncherEvent.ACTIONS_SESAME, null)
        }
        rows.addAll(list)
    }

    /**
     * Each divider gets a fresh id. It is a plain DetailItem, which reports itself disabled, so
     * clicks on it are ignored.
     */
    private fun createDivider(action: LauncherEvent) : DetailItem {
        return DetailItem(action, IdGenerator.nextId(), DetailViewType.DVT_DIVIDER)
    }

    /**
     * @param viewType the ordinal of a [DetailViewType]
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // viewType is the ordinal that getItemViewType returns, so indexing values() gives the
        // enum back. Rows bound by DrawableItem need a TextViewHolder or a subclass of it, and
        // switch rows need a SwitchViewHolder. The other types get a BaseViewHolder, which has
        // nothing to bind.
        val type = DetailViewType.values()[viewType]
        return when (type) {
            DetailViewType.DVT_DEFAULT ->
                TextViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_default, parent, false), this, activity)
            DetailViewType.DVT_DIVIDER ->
                BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_divider, parent, false), this, activity)
            DetailViewType.DVT_SECONDARY_TEXT ->
                TextViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_secondary, parent, false), this, activity)
            DetailViewType.DVT_MORE ->
                BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_expand, parent, false), this, activity)
            DetailViewType.DVT_TITLE ->
                BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_title, parent, false), this, activity)
            DetailViewType.DVT_SWITCH ->
                SwitchViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_switch, parent, false), this, activity)
            DetailViewType.DVT_PADDING ->
                BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_padding, parent, false), this, activity)
            DetailViewType.DVT_NSC ->
                IconViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_nsc, parent, false), this, activity)
        }
    }

    private fun addSesameItems(sesame: ShortcutItem) {
        val list = ArrayList<DetailItem>(8)
        // Only one row; the click pins the wrapped shortcut.
        addItem(list, LauncherEvent.SESAME_SHORTCUT_ADD, null)
        rows.addAll(list)
    }

    private fun addShortcutItems(shortcut: SavedShortcutItem) {
        activity.iconPackManager
        val list = ArrayList<DetailItem>(8)
        // Dynamic shortcuts get the app options plus a remove row, and "more" for the held-back
        // options. Other shortcuts only get an add row.
        if (shortcut.isDynamic) {
            // Dynamic shortcuts go through the same app-option rules, using the item from
            // getAppInfo.
            addAppOptions(getAppInfo(), list)
            addItem(list, LauncherEvent.SHORTCUT_REMOVE, null)
            // "more" is added only if addAppOptions put something into items.
            if (!items.isEmpty()) list.add(moreItem)
        } else {
            addItem(list, LauncherEvent.SHORTCUT_ADD, null)
        }
        rows.addAll(list)
    }

    override fun getItemCount(): Int {
        // The count comes from the sorted rows, not from items, so held-back options are not
        // counted until they are submitted.
        return rows.size()
    }

    override fun getItemViewType(pos: Int): Int {
        // The ordinal returned here is the viewType that onCreateViewHolder receives.
        return rows[pos].type.ordinal
    }

    /**
     * Four fixed widget rows. Their on-screen order comes from the comparator, not from the order
     * they are added here.
     */
    private fun addWidgetItems(widget: WidgetItem) {
        val list = ArrayList<DetailItem>(8)
        addItem(list, LauncherEvent.WIDGET_RESIZE, null)
        addItem(list, LauncherEvent.WIDGET_FILL_SCREEN, null)
        addItem(list, LauncherEvent.WIDGET_REPLACE, null)
        addItem(list, LauncherEvent.WIDGET_REMOVE, null)
        rows.addAll(list)
    }

    private fun addClockItems(clock: ClockView.ClockItem) {
        val list = ArrayList<DetailItem>(8)
        // Clocks get a single move row, which opens the same resize screen as widgets.
        addItem(list, LauncherEvent.CLOCK_MOVE, null)
        rows.addAll(list)
    }

    /**
     * The app builder adds the "more" row only when some option was held back.
     */
    private fun addAppItems(app: AppShortcut) {
        val list = ArrayList<DetailItem>(8)
        addAppOptions(getAppInfo(), list)
        if (!items.isEmpty()) list.add(moreItem)
        rows.addAll(list)
    }

    /**
     * Adds visible rows to list and held-back rows to the adapter's items. Items that are not
     * installed get only install and remove rows and return early. pageIndex values 6 and 0 count
     * as bottom-sheet mode, and 9 and 10 stop after the uninstall row.
     */
    private fun addAppOptions(info: ItemInfo, list: MutableList<DetailItem>) {
        if (!info.isInstalled) {
            addItem(list, LauncherEvent.INSTALL, null)
            addItem(list, LauncherEvent.REMOVE_UNINSTALLED, null)
            return
        }
        val mode = viewModel.pageIndex
        val manager = activity.syncManager
        val isBottomSheet = mode == 6 || mode == 0
        val isFavorite = manager.favorites.contains(info)
        val isBlacklisted = manager.blacklist.contains(info)
        val isSuggestionHidden = manager.mostUsedBlacklist.contains(info)
        val isApp = info is AppShortcut
        // Only AppShortcut carries systemApp. Any other info counts as not a system app, and since
        // isApp is false, no uninstall row is added for it at all.
        val isSystemApp = if (isApp) (info as AppShortcut).systemApp else false
        val skipOptions = mode == 9 || mode == 10
        if (isApp) {
            if (isSystemApp) {
                // System apps get a disabled explanatory text row without an icon instead of an
                // uninstall action.
                list.add(DrawableItem(LauncherEvent.NO_UNINSTALL, IdGenerator.nextId(),
                        DetailViewType.DVT_SECONDARY_TEXT, activity.context.getText(R.string.uninstall_system_app_text)))
            } else {
                addItem(list, LauncherEvent.UNINSTALL, null)
            }
        }
        // In modes 9 and 10, items stays untouched, so the app builder adds no "more" row.
        if (skipOptions) {
            return
        }
        // Edit icon or name always starts out held back, so any installed item that reaches this
        // point gets a "more" row.
        addItem(items, LauncherEvent.EDIT_ICON_OR_NAME, null)
        // A hidden item shows the unhide row directly. Outside the bottom sheet the hide row shows
        // directly. In the bottom sheet it is held back as EXPANDED_BL_ADD; for example, mode 0
        // with a visible app puts hide under "more".
        if (isBlacklisted) {
            addItem(list, LauncherEvent.BL_REMOVE, null)
        } else if (!isBottomSheet) {
            addItem(list, LauncherEvent.BL_ADD, null)
        } else {
            items.add(createDetailItem(LauncherEvent.EXPANDED_BL_ADD))
        }
        // The remove-from-suggestions row appears only in the bottom sheet, and only for items in
        // mostUsed that are not favorites.
        if (isSuggestionHidden) {
            addItem(list, LauncherEvent.SUGGESTIONS_ADD, null)
        } else if (isBottomSheet && !isFavorite && activity.syncManager.mostUsed.contains(info)) {
            addItem(list, LauncherEvent.SUGGESTIONS_REMOVE, null)
        }
        // Favorites get both remove and edit rows. A hidden item gets the add variant that carries
        // a summary, and any other item gets the plain add row.
        if (isFavorite) {
            addItem(list, LauncherEvent.FAVORITES_REMOVE, null)
            addItem(list, LauncherEvent.FAVORITES_EDIT, null)
        } else if (isBlacklisted) {
            addItem(list, LauncherEvent.FAVORITES_ADD_FROM_BLACKLIST, null)
        } else {
            addItem(list, LauncherEvent.FAVORITES_ADD, null)
        }

        // The media switch shows directly, checked, when the item is in the media list and the
        // user is pro, or when installTime equals 10. Otherwise an unchecked switch is held back.
        // Info that is not an app gets installTime -1, so only isMedia can bring the switch
        // forward for it.
        val isMedia = manager.media.contains(info) && activity.shortcutHelper.state.isPro
        val installTime = if (isApp) (info as AppShortcut).installTime else -1L
        if (isMedia || installTime == 10L) {
            list.add(createSwitchItem(LauncherEvent.MEDIA_COLLAPSED, isMedia))
        } else {
            items.add(createSwitchItem(LauncherEvent.MEDIA_EXPANDED, false))
        }
    }
    
    /**
     * Maps an action to its icon, header and optional summary. A summary of 0 means none and
     * becomes null, so DrawableItem.bind hides the summary view. Actions without a branch throw,
     * so rows such as MORE, dividers and the system-app notice must be built elsewhere.
     */
    private fun createDetailItem(action: LauncherEvent) : DetailItem {
        var icon: Int
        var headerText: Int
        var summary = 0
        when (action) {
            LauncherEvent.UNINSTALL -> {
                icon = R.drawable.ic_outline_delete_24dp
                headerText = R.string.uninstall_drop_target_label
            }
            LauncherEvent.FAVORITES_REMOVE -> {
                icon = R.drawable.ic_clear_black_24dp
                headerText = R.string.app_options_remove_from_favorites
            }
            LauncherEvent.FAVORITES_EDIT -> {
                icon = R.drawable.ic_outline_edit_24px
                headerText = R.string.app_options_edit_favorites
            }
            LauncherEvent.FAVORITES_ADD -> {
                icon = R.drawable.ic_round_star_border_24px
                headerText = R.string.app_options_favorite
            }
            LauncherEvent.FAVORITES_ADD_FROM_BLACKLIST -> {
                icon = R.drawable.ic_round_star_border_24px
                headerText = R.string.app_options_favorite
                summary = R.string.app_options_favorite_from_blacklist_summary
            }
            LauncherEvent.DEFAULT_CLOCK -> {
                icon = R.drawable.ic_outline_clock_24dp
                headerText = R.string.app_options_default_clock
            }
            LauncherEvent.BL_REMOVE -> {
                icon = R.drawable.ic_outline_visibility_24px
                headerText = R.string.app_options_blacklist_remove
            }
            LauncherEvent.EXPANDED_BL_ADD, LauncherEvent.BL_ADD -> {
                icon = R.drawable.ic_outline_eye_crossed_24dp
                headerText = R.string.app_options_app_list_blacklist_add
            }
            LauncherEvent.SUGGESTIONS_ADD -> {
                icon = R.drawable.ic_done_white_24dp
                headerText = R.string.app_options_suggestions_add
                summary = R.string.app_options_suggestions_add_summary
            }
            LauncherEvent.SUGGESTIONS_REMOVE -> {
                icon = R.drawable.ic_block_white_24dp
                headerText = R.string.app_options_suggestion_remove
                summary = R.string.app_options_suggestion_remove_summary
            }
            LauncherEvent.MEDIA_COLLAPSED, LauncherEvent.MEDIA_EXPANDED -> {
                icon = R.drawable.ic_outline_music_note_24px
                headerText = R.string.app_options_music
            }
            LauncherEvent.WIDGET_RESIZE -> {
                icon = R.drawable.ic_crop_black_24dp
                headerText = R.string.app_options_widget_resize
            }
            LauncherEvent.WIDGET_FILL_SCREEN -> {
                icon = R.drawable.ic_arrow_leftright_24dp
                headerText = R.string.app_options_widget_fill_screen
            }
            LauncherEvent.WIDGET_REPLACE -> {
                icon = R.drawable.ic_autorenew_black_24dp
                headerText = R.string.app_options_widget_replace
            }
            LauncherEvent.WIDGET_REMOVE -> {
                icon = R.drawable.ic_clear_black_24dp
                headerText = R.string.app_options_widget_remove
            }
            LauncherEvent.SESAME_SHORTCUT_ADD, LauncherEvent.SHORTCUT_ADD -> {
                icon = R.drawable.ic_outline_alphabet_24dp
                headerText = R.string.app_options_shortcut_add
            }
            LauncherEvent.SHORTCUT_REMOVE -> {
                icon = R.drawable.ic_outline_delete_24dp
                headerText = R.string.app_options_shortcut_remove
            }
            LauncherEvent.ACTIONS_SHORTCUTS -> {
                icon = R.drawable.ic_baseline_link_24px
                headerText = R.string.app_options_actions_add_shortcut
            }
            LauncherEvent.ACTIONS_SESAME -> {
                icon = R.drawable.ic_outline_sesame_24dp
                headerText = R.string.app_options_actions_add_sesame
            }
            LauncherEvent.ACTIONS_APP -> {
                icon = R.drawable.ic_outline_squircle_24dp
                headerText = R.string.app_options_actions_add_app
            }
            LauncherEvent.INSTALL -> {
                icon = R.drawable.ic_outline_get_app_24px
                headerText = R.string.install_drop_target_label
            }
            LauncherEvent.REMOVE_UNINSTALLED -> {
                icon = R.drawable.ic_clear_black_24dp
                headerText = R.string.remove_drop_target_label
            }
            LauncherEvent.OPEN_SETTINGS -> {
                icon = R.drawable.settings_gear
                headerText = R.string.app_list_button_settings
            }
            LauncherEvent.OPEN_PRO_SCREEN -> {
                icon = R.drawable.ic_outline_niagara
                headerText = R.string.purchase_pro_title
            }
            LauncherEvent.CLOCK_MOVE -> {
                icon = R.drawable.ic_unfold_more_black_24dp
                headerText = R.string.pref_move_favorites
            }
            LauncherEvent.EDIT_ICON_OR_NAME -> {
                icon = R.drawable.ic_outline_brush_24px
                headerText = R.string.app_options_edit_icon_or_name
            }
            else -> throw SwitchCaseException(action)
        }
        // Every row made here uses DVT_DEFAULT, so it is bound by a TextViewHolder. The !! throws
        // if the drawable loader returns null.
        return DrawableItem(action, IdGenerator.nextId(), DetailViewType.DVT_DEFAULT,
            DrawableLoader.getDrawable(context, icon)!!,
            context.getText(headerText),
            if (summary != 0) context.getText(summary) else null)
    }

    /**
     * Only the two media actions can become switches. The checked value is stored in the item and
     * applied when it is bound.
     */
    private fun createSwitchItem(action: LauncherEvent, checked: Boolean) : SwitchItem {
        when (action) {
            LauncherEvent.MEDIA_COLLAPSED, LauncherEvent.MEDIA_EXPANDED -> {
                return SwitchItem(action, IdGenerator.nextId(), DetailViewType.DVT_SWITCH,
                    DrawableLoader.getDrawable(context, R.drawable.ic_outline_music_note_24px)!!,
                    context.getText(R.string.app_options_music),
                    context.getText(R.string.app_options_music_summary), checked)
            }
            else -> throw SwitchCaseException(action)
        }
    }

    private fun addItem(list: MutableList<DetailItem>, action: LauncherEvent, checked: Boolean?) {
        // Null checked means a plain row; any boolean makes a switch row with that state.
        val item = if (checked == null) createDetailItem(action) else createSwitchItem(action, checked)
        list.add(item)
    }

    /**
     * Gets called when the user toggles a switch
     */
    fun onSwitchToggled(item: DetailItem, checked: Boolean): Boolean {
        // Non-pro users are sent to the upgrade screen and false is returned, so the caller leaves
        // the switch unchanged. Pro users have the item added to or removed from the media list to
        // match the new state, and true lets the switch flip.
        when (item.action) {
            LauncherEvent.MEDIA_COLLAPSED, LauncherEvent.MEDIA_EXPANDED -> {
                if (!activity.shortcutHelper.state.isPro) {
                    ActionLauncher.launch(dialog.activity, LaunchAction.LAUNCH_PRO_UPGRADE)
                    return false
                }
                if (checked) {
                    activity.syncManager.media.addItems(listOf(getAppInfo()))
                } else {
                    activity.syncManager.media.removeAndNotify(listOf(getAppInfo()))
                }
                return true
            }
            else -> throw SwitchCaseException(item.action)
        }
    }

    /**
     * Called once per holder from its constructor. The position is read when the click happens
     * because RecyclerView reuses holders for different rows; NO_POSITION shows up while a row is
     * being removed or laid out, and such clicks are ignored.
     */
    private fun setListener(holder: BaseViewHolder, view: View) {
        view.setOnClickListener { clickedView ->
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            
            val item: DetailItem = rows[position]
            
            // Dividers and the system-app notice are disabled, so clicking them does nothing and
            // does not dismiss the dialog.
            if (!item.isEnabled()) {
                return@setOnClickListener
            }
            
            // The new state is the opposite of the shown one. The switch is flipped only if
            // onSwitchToggled accepts it, and both outcomes still reach the dismissal below.
            if (holder is SwitchViewHolder) {
                val checked = !holder.getSwitch().isChecked
                if (onSwitchToggled(item, checked)) {
                    item.onClick(holder, clickedView)
                }
            } else {
                // Every non-switch click is logged under its action name before it is handled.
                activity.analytics.logEvent(item.action.name)
                when (item.action) {
                    LauncherEvent.DEFAULT_CLOCK -> {}
                    LauncherEvent.FAVORITES_ADD, LauncherEvent.FAVORITES_ADD_FROM_BLACKLIST -> {
                        activity.syncManager.favorites.addItems(listOf(getAppInfo()))
                        activity.lifecycleHelper.showDetailScreen()
                    }
                    LauncherEvent.FAVORITES_EDIT -> activity.lifecycleHelper.showDetailScreen()
                    LauncherEvent.FAVORITES_REMOVE -> activity.syncManager.favorites.removeAndNotify(listOf(getAppInfo()))
                    LauncherEvent.UNINSTALL -> (getAppInfo() as AppShortcut).uninstall()
                    LauncherEvent.SHORTCUT_ADD -> activity.tasks.pinShortcut(getAppInfo() as SavedShortcutItem)
                    LauncherEvent.SESAME_SHORTCUT_ADD -> activity.tasks.pinSesameShortcut((getAppInfo() as ShortcutItem).shortcut)
                    LauncherEvent.SHORTCUT_REMOVE -> activity.tasks.unpinShortcut(getAppInfo() as SavedShortcutItem)
                    LauncherEvent.EXPANDED_BL_ADD, LauncherEvent.BL_ADD -> {
                        activity.syncManager.blacklist.addItems(listOf(getAppInfo()))
                    }
                    LauncherEvent.BL_REMOVE -> {
                        activity.syncManager.blacklist.removeAndNotify(listOf(getAppInfo()))
                    }
                    LauncherEvent.SUGGESTIONS_REMOVE -> {
                        activity.syncManager.mostUsedBlacklist.addItems(listOf(getAppInfo()))
                    }
                    LauncherEvent.SUGGESTIONS_ADD -> {
                        activity.syncManager.mostUsedBlacklist.removeAndNotify(listOf(getAppInfo()))
                    }
                    // Expands in place; returning here keeps the dialog open so the new rows can
                    // be seen.
                    LauncherEvent.MORE -> {
                        submitItems()
                        return@setOnClickListener
                    }
                    // Branches that show another screen return early and skip dismissal.
                    LauncherEvent.WIDGET_RESIZE -> {
                        activity.screenManager.show(ResizeWidget(activity))
                        return@setOnClickListener
                    }
                    LauncherEvent.WIDGET_FILL_SCREEN -> {
                        activity.screenManager.show(FillScreenWidget.FillScreenWidgetFactory(
                            activity, viewModel.anchor,
                            itemInfo as WidgetItem
                        ))
                        return@setOnClickListener
                    }
                    LauncherEvent.WIDGET_REPLACE -> PrimaryWidgetPreviewScreen.launch(activity)
                    LauncherEvent.WIDGET_REMOVE -> activity.widgetHost.removeWidgetItem(itemInfo as WidgetItem)
                    LauncherEvent.ACTIONS_SESAME -> LauncherUtil.startActivitySafely(activity.context, (itemInfo as ActionsItem).intent!!)
                    LauncherEvent.ACTIONS_APP -> {
                        // Actions are loaded off the main thread, and the page is opened back in
                        // the activity's scope. No actions or a failed open is reported.
                        activity.launch {
                            // The shortcut lookup runs on the default dispatcher, and the page is
                            // opened back in the activity's coroutine context.
                            val actions = withContext(Dispatchers.Default) {
                                activity.tasks.getShortcutsFor(getAppInfo())
                            }
                            // Because of short-circuiting, an empty result is reported without
                            // trying to open the page.
                            if (actions.isEmpty() || !activity.lifecycleHelper.showScreen(
                                    AppActionsPage(activity, getAppInfo(), actions))) {
                                ErrorReporter.report(context)
                            }
                        }
                    }
                    // The launch options come from the clicked view.
                    LauncherEvent.INSTALL -> LauncherUtil.startActivitySafely(
                        context,
                        PendingIntentHelper.create(context, getAppInfo().notificationKey.packageName),
                        bundle = LaunchOptions.fromView(view)
                    )
                    LauncherEvent.REMOVE_UNINSTALLED -> {
                        // Builds the package-and-user key. If notificationKey has no user, the
                        // icon database's own user is used to get the serial.
                        val packageUser = getAppInfo().notificationKey
                        val packageName = packageUser.packageName
                        val serial = activity.iconDatabase.serialNumberFor(packageUser.user ?: activity.iconDatabase.user)
                        val key = PackageUserKey(packageName, serial)
                        RemoveUninstalledTask(activity, Collections.singletonList(key))
                    }
                    LauncherEvent.OPEN_SETTINGS -> ActionLauncher.launch(dialog.activity, LaunchAction.LAUNCH_SETTINGS)
                    LauncherEvent.OPEN_PRO_SCREEN -> ActionLauncher.launch(dialog.activity, LaunchAction.LAUNCH_PRO_UPGRADE)
                    LauncherEvent.CLOCK_MOVE -> {
                        activity.screenManager.show(ResizeWidget(activity))
                        return@setOnClickListener
                    }
                    LauncherEvent.EDIT_ICON_OR_NAME -> {
                        Toast.makeText(activity.context, R.string.app_options_edit_icon_or_name_explanation, Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }
                    else -> throw SwitchCaseException(item.action)
                }
            }
            // Reached by every branch that does not return early, including switch clicks whether
            // or not the toggle was accepted.
            dialog.dismiss()
        }
    }

    /**
     * @param holder the viewHolder
     * @param pos the position in the adapter
     */
    override fun onBindViewHolder(holder: BaseViewHolder, pos: Int) {
        // Binding is left to the row. DrawableItem casts the holder, so each row's view type must
        // produce a matching holder class.
        val item: DetailItem = rows[pos]
        item.bind(holder)
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)
        // Stops any running animation so a reused view does not carry it into another row.
        holder.itemView.clearAnimation()
    }

    override fun getItemId(position: Int): Long {
        // Returns the id generated when the row was created; this is what stable ids depend on.
        return rows[position].id
    }

    /**
     * Sorts first by the declaration order of LauncherEvent, so an action declared earlier always
     * sits higher in the list. Rows with the same action fall back to index; with equal indexes,
     * compare returns 0.
     */
    class DetailItemComparator : Comparator<DetailItem> {
        override fun compare(a: DetailItem, b: DetailItem): Int {
            var compare = a.action.compareTo(b.action)
            if (compare == 0) {
                compare = a.index - b.index
            }
            return compare
        }
    }

    /**
     * The base row is disabled and binds nothing; dividers use it directly. id must be unique per
     * row because the list matches rows by id.
     */
    open class DetailItem(val action: LauncherEvent, val id: Long, val type: DetailViewType) {
        open fun isEnabled() : Boolean {return false}

        open fun bind(viewHolder: RecyclerView.ViewHolder) {

        }

        open fun onClick(viewHolder: RecyclerView.ViewHolder, view: View) {
            
        }
        var index: Int = 0
            private set
    }

    /**
     * An enabled row with nothing to bind, used for "more" so its click reaches the listener.
     */
    class ClickableDetailItem(action: LauncherEvent, id: Long, type: DetailViewType) : DetailItem(action, id, type) {
        private val enabled: Boolean = true

        override fun isEnabled(): Boolean = enabled
    }

    open class BaseViewHolder(view: View, adapter: DetailsAdapter, activity: LauncherActivity) : RecyclerView.ViewHolder(view) {
        /**
         * Registering here ties exactly one click listener to each inflated view for the life of
         * the holder.
         */
        init {
            adapter.setListener(this, view)
        }
    }

    /**
     * Holder for the DVT_NSC layout; it looks up the icon and header views but keeps neither.
     */
    class IconViewHolder(view: View, adapter: DetailsAdapter, activity: LauncherActivity) :
        BaseViewHolder(view, adapter, activity) {
        init {
            view.findViewById<ImageView>(R.id.icon_image_view)
            view.findViewById<TextView>(R.id.header_text_view)
        }
    }

    open class TextViewHolder(view: View, adapter: DetailsAdapter, activity: LauncherActivity) :
        BaseViewHolder(view, adapter, activity) {
        /**
         * The lookups are nullable so layouts without some of these views still work;
         * DrawableItem.bind checks each one before using it.
         */
        val iconView: ImageView? = view.findViewById(R.id.icon_image_view)
        val headerView: TextView? = view.findViewById(R.id.header_text_view)
        val summaryView: TextView? = view.findViewById(R.id.summary_text_view)

    }

    class SwitchViewHolder(view: View, adapter: DetailsAdapter, activity: LauncherActivity) :
        TextViewHolder(view, adapter, activity) {
        /**
         * Not nullable, so the switch layout must contain compound_button.
         */
        private val switchView: SwitchCompat = view.findViewById(R.id.compound_button)
        fun getSwitch(): SwitchCompat = switchView
    }

    /**
     * A row with an icon, header and optional summary. It is enabled unless it was built with the
     * text-only constructor.
     */
    open class DrawableItem(
        action: LauncherEvent,
        id: Long,
        type: DetailViewType,
        private val icon: Drawable?,
        private val text: CharSequence?,
        private val summaryText: CharSequence?
    ) : DetailItem(action, id, type) {
        private var enabled: Boolean = true
        
        /**
         * A text-only row with no icon or header, always disabled; it is used for the system-app
         * notice.
         */
        constructor (action: LauncherEvent, id: Long, type: DetailViewType,
                     summaryText: CharSequence?) : this(action, id, type, null, null, summaryText) {
            enabled = false
        }

        final override fun isEnabled(): Boolean = enabled

        /**
         * Sets visibility in both branches because recycled views may still show a previous row's
         * summary. A null or empty summary hides the view.
         */
        override fun bind(viewHolder: RecyclerView.ViewHolder) {
            super.bind(viewHolder)
            val h = viewHolder as TextViewHolder
            if (h.iconView != null) {h.iconView.setImageDrawable(icon)}
            if (h.headerView != null) {h.headerView.text = text}
            if (h.summaryView == null) return
            val summary = summaryText
            if (!summary.isNullOrEmpty()) {
                h.summaryView.visibility = View.VISIBLE
                h.summaryView.text = summary
                return
            }
            h.summaryView.visibility = View.GONE
        }
    }

    /**
     * The switch state is fixed when the row is created and applied after the text fields are
     * bound.
     */
    class SwitchItem(
        action: LauncherEvent,
        id: Long,
        type: DetailViewType,
        icon: Drawable,
        headerText: CharSequence,
        summary: CharSequence,
        private val checked: Boolean
    ) : DrawableItem(action, id, type, icon, headerText, summary) {
       override fun bind(viewHolder: RecyclerView.ViewHolder) {
            super.bind(viewHolder)
            (viewHolder as SwitchViewHolder).getSwitch().isChecked = checked
        }
        
        /**
         * Runs only after onSwitchToggled has accepted the change, and flips the switch that is
         * shown to match it.
         */
        override fun onClick(viewHolder: RecyclerView.ViewHolder, view: View) {
            super.onClick(viewHolder, view)
            (viewHolder as SwitchViewHolder).getSwitch().toggle()
        }
    }
}
