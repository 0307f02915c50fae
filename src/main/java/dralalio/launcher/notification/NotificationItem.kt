/*
 * Wraps one posted status-bar notification for the launcher's notification list and turns it into
 * bound views. Construction classifies the notification once into a display mode, using its
 * template, badge permission, importance, dismissibility and category. The shown content is built
 * lazily in two stages, initCollapsedContent and then initExpandedContent. These read the
 * notification extras to produce title and preview text, the expanded spannable text, icons, a big
 * picture, up to four action chips and an optional inline reply. The bind methods copy that state
 * into adapter view holders, expect both stages to have run (debug builds enforce it), and reapply
 * theme colours only when dark mode changes. Identity is the notification key, and cancel, click
 * and reply go through the listener service and launcher managers.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import android.util.TimingLogger
import android.view.View

import androidx.core.app.Person
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.imported.ColorUtils
import dralalio.launcher.util.DeviceConfig
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.NotificationKey
import dralalio.launcher.util.RtlHelper
import dralalio.launcher.util.ensureChildCount
import dralalio.launcher.util.resolveDimension
import dralalio.launcher.util.resolveThemeColor

import com.google.android.material.chip.Chip

import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min

import androidx.core.content.ContextCompat
import dralalio.launcher.util.ErrorReporter
import unnamed.ItemInfo
import unnamed.NotificationAdapter
import androidx.core.text.PrecomputedTextCompat
import unnamed.WallpaperThemeManager

/**
 * Property initializers run top to bottom, so every field that computeDisplayMode reads (template,
 * canShowBadge, isDismissible, category, importance) is declared above displayMode; moving one
 * below it would make it read a default value.
 */
class NotificationItem(private val statusBarNotification: StatusBarNotification,
                       private val launcher: LauncherActivity,
                       ranking: NotificationListenerService.Ranking,
                       timestamp: Long = 0L) {

    /**
     * Caller-supplied value, 0 by default; it is separate from the notification's own whenTime and
     * postTime and is not read anywhere in this class.
     */
    var timestamp = timestamp

    private val context: Context = launcher.context

    /**
     * Built from the StatusBarNotification; equality and hashing use the raw key string instead.
     */
    val notificationInfo = NotificationKey(statusBarNotification)

    private val notification: Notification = statusBarNotification.notification

    private val extras: Bundle = notification.extras

    private val category: String? = notification.category

    private val template: String? = extras.getString(Notification.EXTRA_TEMPLATE)

    /**
     * Before Oreo there is no per-channel badge setting, so the badge is treated as allowed; on
     * Oreo and newer the ranking decides.
     */
    private val canShowBadge: Boolean = !DeviceConfig.isOreoOrNewer || ranking.canShowBadge()

    val isGroupSummary = notification.group != null &&
            notification.flags and Notification.FLAG_GROUP_SUMMARY != 0

    /**
     * A notification flagged as an ongoing event is not dismissible; cancelNotification then needs
     * force to remove it.
     */
    val isDismissible = (notification.flags and Notification.FLAG_ONGOING_EVENT) == 0

    /**
     * Smart replies and smart actions come from the ranking only where DeviceConfig reports
     * support; a null list from the ranking also becomes empty. isUnchanged and hasSameActions
     * compare against the sizes captured here.
     */
    private val smartReplies: List<CharSequence> = when {
        !DeviceConfig.hasSmartReplies -> emptyList()
        else -> ranking.smartReplies ?: emptyList()
    }

    private val smartActions: List<Notification.Action> = when {
        !DeviceConfig.hasSmartReplies -> emptyList()
        else -> ranking.smartActions ?: emptyList()
    }

    /**
     * True for the media template, the transport category, a media session in the extras or a
     * custom view flag; any one of these is enough.
     */
    val isMediaStyle: Boolean by LauncherUtil.lazyValue {
        template == Notification.MediaStyle::class.java.name ||
                category == Notification.CATEGORY_TRANSPORT ||
                extras[Notification.EXTRA_MEDIA_SESSION] != null ||
                extras.getBoolean(Notification.EXTRA_CONTAINS_CUSTOM_VIEW)
    }

    private var contentText: String = ""

    /**
     * Atomic so that only the first caller of initExpandedContent builds the expanded content,
     * even when two threads race.
     */
    private var expandedInitialized = AtomicBoolean()

    /**
     * Replaced by the list from buildActions in initExpandedContent; addActions appends to
     * whatever list is current.
     */
    private var actions: MutableList<NotificationAction> = ArrayList(0)

    /**
     * The user's own identity in a conversation, used as sender when a message group has none.
     * Where group conversations are supported it converts the platform Person parcel into the
     * androidx Person; otherwise it builds a Person holding only the self display name.
     */
    private val messagingUser: Person? by LauncherUtil.lazyValue {
        when {
            DeviceConfig.hasIsGroupConversation -> {
                val parcelable = extras.getParcelable<android.app.Person>(Notification.EXTRA_MESSAGING_PERSON)
                if (parcelable != null) {
                    Person.fromAndroidPerson(parcelable)
                } else {
                    null
                }
            }
            else -> {
                val str = extras.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME)
                if (str != null) {
                    val builder = Person.Builder()
                    builder.setName(str)

                    builder.build()
                } else {
                    null
                }
            }
        }
    }

    /**
     * Assigned as a side effect of computeDisplayMode while displayMode is initialized. On Oreo and
     * newer it holds the ranking importance, otherwise the legacy priority. It stays 0 when
     * computeDisplayMode returns early for an unsupported template or a hidden badge.
     */
    var importance: Int = 0
        private set

    // 0: unsupported template, 1: collapsed, 2: expandable, 3: message layout
    val displayMode: Int = computeDisplayMode(ranking)

    /**
     * Set only when the notification asks for its time to be shown and has a non-zero when value;
     * null means no time text and updateTime always reports false.
     */
    private var timeInfo: RelativeTimeFormatter? = null
    private var title: CharSequence? = null
    /**
     * lateinit: buildContentText assigns it during initExpandedContent, so bindExpandedViews and
     * expandedTextString throw before that.
     */
    private lateinit var expandedText: SpannableStringBuilder

    private var appName: String? = null
    private var smallIconDrawable: Drawable? = null
    private var largeIconDrawable: Drawable? = null
    private var subText: CharSequence? = null

    private var pictureDrawable: Drawable? = null
    /**
     * Starts as the collapsed title and may be replaced by the big title or, for single-sender
     * messaging, by the sender's name; bindCollapsedViews shows it in preference to the app name.
     */
    private var titleText: CharSequence? = null

    var inlineReply: RemoteReplyAction? = null
        private set

    var textColor: Int = 0
        private set

    /**
     * Set by initExpandedContent when the message category is present without smart reply support;
     * addActions clears it.
     */
    var needsRebind = false
        private set

    private var collapsedInitialized = false

    var dismissed = false
        private set

    /**
     * Null until the first theme application, so the first refreshTheme call always applies
     * colours because null differs from either Boolean.
     */
    private var isDarkTheme: Boolean? = null

    /**
     * Dark theme uses a fixed secondary background; otherwise it is defaultTint, which
     * initExpandedContent derives from the notification colour.
     */
    private var chipBackground: ColorStateList? = null

    private var defaultTint: ColorStateList? = null

    val groupKey get() = notification.group

    val sortKey get() = notification.sortKey

    val key: String get() = statusBarNotification.key

    val color: Int get() = notification.color

    private val timeText
        get() = timeInfo?.relativeText

    /**
     * Equality and hashCode both depend only on the key, so a reposted notification with new
     * content equals the old item; matchesNotificationTime also compares postTime.
     */
    override fun equals(other: Any?): Boolean {
        return other is NotificationItem && isSameNotification(other)
    }

    private fun isSameNotification(other: NotificationItem?): Boolean {
        return other != null && statusBarNotification.key == other.statusBarNotification.key
    }

    override fun hashCode(): Int {
        return Objects.hash(statusBarNotification.key)
    }

    fun markDismissed() {
        dismissed = true
    }

    /**
     * Asks the relative time formatter whether the shown time text is stale at now; with no
     * formatter the result is false.
     */
    fun updateTime(now: Long): Boolean {
        return timeInfo?.needsUpdate(now) ?: false
    }

    /**
     * Order of checks: an unknown non-null template gives 0; a hidden badge gives 1; otherwise
     * importance is recorded, and only a dismissible, non-minimum item can go above 1. Example: a
     * dismissible BigTextStyle item with default importance and category email returns 1, with
     * category message returns 3, with no category returns 2; the same item marked ongoing returns
     * 1.
     */
    private fun computeDisplayMode(ranking: NotificationListenerService.Ranking): Int {
        if (template != null && !STYLE_TEMPLATES.contains(template)) {
            return 0
        }

        if (!canShowBadge) {
            return 1
        }

        // Oreo and newer use the ranking importance, where anything at or below IMPORTANCE_MIN
        // counts as low; older versions use the notification priority, where only PRIORITY_MIN
        // counts.
        val lowPriority = when {
            DeviceConfig.isOreoOrNewer -> {
                importance = ranking.importance
                importance <= NotificationManager.IMPORTANCE_MIN
            }
            else -> {
                importance = notification.priority
                importance == Notification.PRIORITY_MIN
            }
        }

        var result = 1

        if (isDismissible && !lowPriority) {
            if (category != null) {
                if (category == Notification.CATEGORY_MESSAGE) {
                    return 3
                }
                // Email and social stay collapsed; the message category never reaches this check
                // because it returned 3 above.
                if (MESSAGE_CATEGORIES.contains(category)) {
                    return result
                }
            }
            result = 2
        }

        return result
    }

    /**
     * Tells whether a new ranking leaves this item's classification and action inputs as they are.
     * Before Oreo it is always true; otherwise a badge change makes it false; with smart replies
     * it compares only the counts of smart actions and replies, a null list matching an empty one.
     * Example: stored two replies and a new ranking with three gives false.
     */
    fun isUnchanged(ranking: NotificationListenerService.Ranking): Boolean {
        return when {
            !DeviceConfig.isOreoOrNewer -> true
            ranking.canShowBadge() != canShowBadge -> false
            !DeviceConfig.hasSmartReplies -> true
            else -> {
                when {
                    ranking.smartActions == null -> smartActions.isEmpty()
                    else -> ranking.smartActions.size == smartActions.size
                } && when {
                    ranking.smartReplies == null -> smartReplies.isEmpty()
                    else -> ranking.smartReplies.size == smartReplies.size
                }
            }
        }
    }

    /**
     * Text colour: dark theme uses a fixed light colour, otherwise the notification's own colour
     * unless it is COLOR_DEFAULT, in which case a default icon colour is used. The small icon is
     * re-tinted with the same colour so icon and text match.
     */
    private fun applyThemeColors(context: Context) {
        val darkTheme = WallpaperThemeManager.isDarkMode(context)
        isDarkTheme = darkTheme
        textColor = when {
            darkTheme -> ContextCompat.getColor(this.context, R.color.on_background_dark)
            color != Notification.COLOR_DEFAULT -> color
            else -> ContextCompat.getColor(this.context, R.color.notification_icon_default_color)
        }

        chipBackground = when {
            darkTheme -> ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.background_secondary_dark))
            else -> defaultTint
        }

        smallIconDrawable = smallIconDrawable?.let { RtlHelper.tintDrawable(it, textColor) }
    }

    /**
     * Cheap to call on every bind, since colours are recomputed only when the wallpaper dark-mode
     * state differs from the last one applied.
     */
    fun refreshTheme(context: Context) {
        if (isDarkTheme != WallpaperThemeManager.isDarkMode(context)) {
            applyThemeColors(context)
        }
    }

    /**
     * Large icons are read as Icon objects, which exist only on Marshmallow and newer; older
     * versions always get null.
     */
    fun loadLargeIconDrawable(): Drawable? {
        var icon: Drawable? = null
        if (DeviceConfig.isMarshmallowOrNewer) {
            val largeIcon = statusBarNotification.notification.getLargeIcon()
            if (largeIcon != null) {
                icon = largeIcon.loadDrawable(context)
            }
        }

        return icon
    }

    fun cancelNotification(force: Boolean): Boolean {
        // An ongoing notification is cancelled only when force is set. For a child in a
        // group, the existing summary found for it is cancelled first. If cancelling throws, the
        // notification is removed locally and the error is reported, and true is still returned.
        // False means the listener service is not connected or the notification may not be
        // dismissed.
        if (isDismissible || force) {
            val service = NotificationListener.instance()
            if (service != null) {
                try {
                    // Only a child that belongs to a group looks up its summary; a summary itself
                    // or an ungrouped item cancels just its own key.
                    if (!isGroupSummary && groupKey != null) {
                        val summary = launcher.notificationManager.findGroupSummary(this)
                        if (summary != null) {
                            service.cancelNotification(summary.key)
                        }
                    }
                    service.cancelNotification(key)
                } catch (e: Exception) {
                    launcher.notificationManager.onNotificationChanged(statusBarNotification, false, null)
                    ErrorReporter.report(e)
                }

                return true
            }
        }

        return false
    }

    private fun removeTextAppearanceSpans(spannable: SpannableStringBuilder) {
        for (span in spannable.getSpans(0, spannable.length, TextAppearanceSpan::class.java)) {
            spannable.removeSpan(span)
        }
    }

    fun handleClick(v: View): Boolean {
        // Falls back to the full-screen intent when there is no content intent;
        // trySendPendingIntent reports whether anything was started.
        val pendingIntent = notification.contentIntent ?: notification.fullScreenIntent
        val started = LauncherUtil.trySendPendingIntent(context, v, pendingIntent, null)

        if (started) {
            // Auto-cancel is honoured here by the launcher itself, with force set so the
            // ongoing-event check in cancelNotification does not block it.
            if (isAutoCancel) {
                cancelNotification(true)
            }
        } else {
            ErrorReporter.showError(context)
        }

        return started
    }

    /**
     * Groups consecutive messages that have the same sender
     */
    private fun groupMessages(messages: List<Message>): List<MessageGroup> {
        // Example: senders A, A, B, A give three groups, [A, A], [B] and [A]; only neighbouring
        // messages merge. Lists of zero or one message skip the loop, returning an empty list or a
        // single group.
        val count = messages.size
        if (count < 2) {
            return when {
                messages.isNotEmpty() -> {
                    val message = messages.first()
                    listOf(MessageGroup(message.senderKey, message))
                }
                else -> emptyList()
            }
        }
        val result = ArrayList<MessageGroup>(6)
        var current: MessageGroup? = null
        var header: CharSequence? = null
        for (message in messages) {
            val messageHeader = message.senderKey
            // TextUtils.equals compares by content and treats two null keys as equal, so
            // consecutive messages with no sender key share one group.
            if (current == null || !TextUtils.equals(messageHeader, header)) {
                header = messageHeader
                current = MessageGroup(messageHeader, message)
                result.add(current)
            } else {
                current.addMessage(message)
            }
        }

        return result
    }

    /**
     * A click on the action that owns the inline reply is routed to the shortcut manager's reply
     * handling instead of firing the action's pending intent.
     */
    private fun onActionClick(action: NotificationAction, view: View): Boolean {
        val reply = this.inlineReply
        return when {
            reply != null && action.action == reply.action ->
                    launcher.shortcutManager.handleInlineReply(reply)
            else -> LauncherUtil.trySendPendingIntent(context, view, action.pendingIntent)
        }
    }

    /**
     * Appends rather than replaces, and clears needsRebind set by initExpandedContent.
     */
    fun addActions(list: List<NotificationAction>) {
        actions.addAll(list)
        needsRebind = false
    }

    /**
     * Reply choices are appended whenever an inline reply exists; isExpanded only decides whether
     * the action at index 0, which initExpandedContent puts first as the reply owner, is left out.
     * Example: three actions and three choices, expanded: replyCount 1, actionCount 2, total 5;
     * chips 0 and 1 show actions 1 and 2, chips 2 to 4 show choices 0 to 2. Not expanded:
     * actionCount 3 and total 6.
     */
    private fun bindActionChips(holder: NotificationAdapter.ComponentBase, isExpanded: Boolean) {
        // The action owning the inline reply is replaced by the reply choices
        val replyCount = if (inlineReply != null && isExpanded) 1 else 0
        val chipGroup = holder.chipGroup
        val actionCount = actions.size - replyCount
        val choices = inlineReply?.choices

        val totalCount = (choices?.size ?: 0) + actionCount
        val context = holder.itemView.context
        // ensureChildCount adjusts the group's children towards totalCount, and new children are
        // Chips using the launcher typeface.
        ensureChildCount(chipGroup, totalCount) {
            Chip(context).apply {
                typeface = launcher.fontManager.getTypefaceOrDefault()
            }
        }

        // Iterates the group's actual child count, so the choices branch relies on the group
        // holding exactly totalCount children; an extra child with no choices would reach the
        // non-null assertion below.
        for (i in 0 until chipGroup.childCount) {
            if (i < actionCount) {
                // Offset by replyCount so that, when expanded, the reply owner at index 0 is
                // skipped.
                val action = actions[i + replyCount]
                val chip = chipGroup.getChildAt(i) as Chip
                chip.text = action.title
                chip.tag = action
                chip.chipIcon = action.icon
                chip.chipStrokeWidth = 0f
                chip.setTextColor(textColor)
                chip.chipBackgroundColor = chipBackground

                chip.setOnClickListener { view -> onActionClick(action, view) }
            } else {
                // Inline reply choices
                val adjIndex = i - actionCount

                // Choice chips are styled from the theme and not from the notification colour,
                // with an outline stroke that action chips set to 0.
                val colors: ColorStateList = ColorStateList.valueOf(resolveThemeColor(chipGroup.context, R.attr.backgroundColor))
                val strokeWidth: Float = resolveDimension(this.context, R.dimen.notification_reply_chip_stroke_width)
                val choice = choices!![adjIndex]
                val chip = chipGroup.getChildAt(i) as Chip
                chip.text = choice
                chip.tag = choice
                chip.chipIcon = null
                chip.chipStrokeWidth = strokeWidth
                chip.setTextColor(resolveThemeColor(chipGroup.context, R.attr.onBackgroundSecondaryColor))
                chip.chipBackgroundColor = colors
                // The chip, its stroke width, the group and the colours are passed along so
                // ReplyChipFactory can act on the tapped chip and its siblings.
                chip.setOnClickListener {
                    ReplyChipFactory.onClick(chip, this@NotificationItem, choice, strokeWidth, chipGroup, colors)
                }
            }
        }
    }

    private fun bindCollapsedViews(holder: NotificationAdapter.ComponentBase) {
        val hasPrimaryText = !titleText.isNullOrEmpty()
        val titleView = holder.appNameView
        // The header line shows titleText when it has text and falls back to the app name; with
        // neither the header is hidden.
        val hasTitle = hasPrimaryText || !appName.isNullOrEmpty()
        when {
            hasTitle -> {
                titleView.visibility = View.VISIBLE
                titleView.text = when {
                    hasPrimaryText -> titleText
                    else -> appName
                }
            }
            else -> titleView.visibility = View.GONE
        }

        bindTimeText(holder)

        val smallIconView = holder.smallIconView
        when {
            // The small icon appears only when there is no large icon, so the two never show
            // together.
            largeIconDrawable == null && smallIconDrawable != null -> {
                smallIconView.visibility = View.VISIBLE
                smallIconView.setImageDrawable(smallIconDrawable)
            }
            else -> smallIconView.visibility = View.GONE
        }

        val subText = subText
        val hasSubText = !subText.isNullOrEmpty()
        val subTextView = holder.headerSubTextView
        when {
            hasSubText -> {
                subTextView.visibility = View.VISIBLE
                subTextView.text = subText
            }
            else -> subTextView.visibility = View.GONE
        }

        // The container mirrors the sub text view so no empty container takes space when there is
        // no sub text.
        holder.headerSubTextContainer.visibility = if (hasSubText) View.VISIBLE else View.GONE
    }

    /**
     * Public because the adapter can refresh only the time without rebinding the whole item; both
     * the container and the view follow whether a time text exists.
     */
    fun bindTimeText(holder: NotificationAdapter.CollapsedHolder) {
        val timeText = timeText
        val hasTime = !timeText.isNullOrEmpty()
        holder.headerTimeContainer.visibility = if (hasTime) View.VISIBLE else View.GONE
        val timeView = holder.headerTimeView
        when {
            hasTime -> {
                timeView.visibility = View.VISIBLE
                timeView.text = timeText
            }
            else -> timeView.visibility = View.GONE
        }
    }

    /**
     * Shows large icon, expanded text and big picture, each hidden when absent; largeIconView is
     * null in holders without that slot.
     */
    private fun bindExpandedViews(holder: NotificationAdapter.ComponentBase) {
        val hasLargeIcon = largeIconDrawable != null
        val hasImage = pictureDrawable != null
        val hasText = expandedText.isNotEmpty()

        val largeIconView = holder.largeIconView
        if (largeIconView != null) {
            when {
                hasLargeIcon -> {
                    largeIconView.visibility = View.VISIBLE
                    largeIconView.setImageDrawable(largeIconDrawable)
                }
                else -> largeIconView.visibility = View.GONE
            }
        }

        // The title line is always hidden in the expanded binding, because bindCollapsedViews
        // already shows titleText in the header.
        holder.titleView.visibility = View.GONE

        val expandedTextView = holder.contentView
        when {
            hasText -> {
                expandedTextView.visibility = View.VISIBLE
                // The text layout is precomputed through PrecomputedTextCompat with the view's
                // metrics and handed over as a future.
                expandedTextView.setTextFuture(PrecomputedTextCompat.getTextFuture(expandedText,
                        expandedTextView.textMetricsParamsCompat, null))
            }
            else ->
                expandedTextView.visibility = View.GONE
        }

        val expandedImageView = holder.expandedImageView
        when {
            hasImage -> {
                expandedImageView.visibility = View.VISIBLE
                expandedImageView.setImageDrawable(pictureDrawable)
            }
            else ->
                expandedImageView.visibility = View.GONE
        }
    }

    /**
     * Prints the sender name in bold once, only before the first non-empty message, then the
     * messages one per line. Returns true when at least one message had text, which the caller
     * uses to decide whether a gap follows this group.
     */
    private fun appendMessageGroup(builder: SpannableStringBuilder, sender: Person?, messageGroup: MessageGroup): Boolean {
        val lastIndex = messageGroup.messages.lastIndex
        var senderPrinted = false
        for ((messageIndex, message) in messageGroup.messages.withIndex()) {
            val text = message.text
            if (text.isNotEmpty()) {
                if (!senderPrinted) {
                    val name = sender?.name
                    if (name?.isNotEmpty() == true) {
                        builder.append(name, boldSpan(), /* flags */ 0)
                                .append('\n')
                    }
                    senderPrinted = true
                }
                builder.append(text)
                // The separator is skipped after the group's last message, so groups do not end in
                // a newline and the caller controls spacing between groups.
                if (messageIndex != lastIndex) {
                    builder.append('\n')
                }
            }
        }

        return senderPrinted
    }

    /**
     * @param text the collapsed title
     */
    private fun buildMessagingText(text: CharSequence?): String {
        val result = StringBuilder()
        // Messaging style (Nougat and newer) previews only the last message. Example: conversation
        // title "Team", last sender "Ann", text "hi" gives "Team\nAnn: hi". Inbox style gives the
        // plain text line, plus the last inbox line when the item uses the message layout; another
        // message-layout item gives just the text line; anything else gives an empty string.
        if (DeviceConfig.isNougatOrNewer && template == Notification.MessagingStyle::class.java.name) {
            val msgArray = notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES)
            if (msgArray != null) {
                val messages = Message.fromParcelables(msgArray)
                if (messages.isNotEmpty()) {
                    val message = messages.last()
                    val sender = message.sender
                    val senderName = sender?.name
                    val title = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
                    val hasTitle = title?.isNotEmpty() == true
                    // The collapsed title is cleared when a conversation title exists or the
                    // sender equals it, so the same name is not shown twice above the preview.
                    if (hasTitle || senderName == text) {
                        this.title = null
                    }

                    if (hasTitle) {
                        result.append(title).append('\n')
                    }

                    if (senderName?.isNotEmpty() == true) {
                        result.append(senderName).append(": ")
                    }

                    result.append(message.text)
                }
            }
        } else if (template == Notification.InboxStyle::class.java.name) {
            appendInboxText(result)
            // Only message-layout items show up to three lines in bindItem, so only they get the
            // extra last inbox line.
            if (hasMessageLayout) {
                val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                if (lines != null) {
                    val lastLine = lines.lastOrNull()
                    if (lastLine != null) {
                        result.append(lastLine)
                    }
                }
            }
        } else if (hasMessageLayout) {
            appendInboxText(result)
        }

        return result.toString()
    }

    /**
     * Appends the standard text line with a trailing newline, so any line appended after it starts
     * on its own line.
     */
    private fun appendInboxText(result: StringBuilder) {
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)
        if (text?.isNotEmpty() == true) {
            result.append(text).append('\n')
        }
    }

    /**
     * A full newline followed by a newline at half size, which leaves a half-height gap between
     * blocks instead of a full blank line.
     */
    private fun SpannableStringBuilder.appendNewline() {
        append('\n').append("\n", smallTextSpan(), /* flags */ 0)
    }

    /**
     * Order matters: the theme is refreshed first so textColor, chipBackground and the tinted
     * small icon are current before the collapsed views, expanded views and chips are bound.
     */
    fun bindViews(holder: NotificationAdapter.ComponentBase, isExpanded: Boolean) {
        // Debug builds throw when either content stage was skipped; release builds go on and may
        // bind partial content or hit the uninitialized expandedText.
        if (LauncherApplication.isDebuggable) {
            if (!collapsedInitialized) {
                throw RuntimeException("collapsed content wasn't initialized")
            } else if (!expandedInitialized.get()) {
                throw RuntimeException("expanded content wasn't initialized")
            }
        }

        // Uses the holder's context, so the dark-mode check reflects the view's current
        // configuration.
        refreshTheme(holder.itemView.context)
        bindCollapsedViews(holder)
        bindExpandedViews(holder)
        bindActionChips(holder, isExpanded)
    }

    /**
     * Binds the compact row: the app label comes from the given ItemInfo, while time, title and
     * preview text come from the collapsed stage.
     */
    fun bindItem(item: ItemInfo, holder: NotificationAdapter.CollapsedHolder) {
        if (LauncherApplication.isDebuggable && !collapsedInitialized) {
            throw RuntimeException("collapsed Content wasn't initialized")
        }

        bindTimeText(holder)

        holder.appNameView.text = item.label

        // The title used here is the collapsed title, which buildMessagingText may have cleared,
        // not titleText.
        val hasText = shouldShowContent && !title.isNullOrEmpty()
        val hasContent = shouldShowContent && contentText.isNotEmpty()

        val titleView = holder.titleView

        when {
            hasText -> {
                titleView.visibility = View.VISIBLE
                titleView.text = title
            }
            else ->
                titleView.visibility = View.GONE
        }

        val contentView = holder.contentView
        when {
            hasContent -> {
                contentView.visibility = View.VISIBLE
                // Message-layout items get three preview lines, others one; maxLines is only
                // written when it differs, so an unchanged value does not trigger a relayout.
                val maxLineCount = if (hasMessageLayout) 3 else 1
                if (contentView.maxLines != maxLineCount) {
                    contentView.maxLines = maxLineCount
                }
                contentView.text = contentText
            }
            else ->
                contentView.visibility = View.GONE
        }
    }

    /**
     * Same key test as equals, but typed and accepting null.
     */
    fun isSameItem(item: NotificationItem?): Boolean {
        return isSameNotification(item)
    }

    /**
     * Matches on key only, so a repost of the same notification also matches.
     */
    fun matchesKey(notification: StatusBarNotification?): Boolean {
        return notification != null && statusBarNotification.key == notification.key
    }

    /**
     * Stricter than isSameItem: both the key and the post time must match, so a reposted
     * notification with a newer post time does not match.
     */
    fun matchesItem(item: NotificationItem): Boolean {
        return matchesNotificationTime(item.statusBarNotification)
    }

    fun matchesNotificationTime(notification: StatusBarNotification?): Boolean {
        return notification != null && statusBarNotification.postTime == notification.postTime
                && statusBarNotification.key == notification.key
    }

    /**
     * True only where smart replies are unsupported and the category is message;
     * initExpandedContent copies it into needsRebind.
     */
    private val hasMessageCategory: Boolean
        get() = !DeviceConfig.hasSmartReplies && Notification.CATEGORY_MESSAGE == category

    /**
     * New span objects are created for each use, because one span instance can be attached to a
     * Spannable only once.
     */
    private fun boldSpan(): MetricAffectingSpan {
        return StyleSpan(Typeface.BOLD)
    }

    private fun smallTextSpan(): MetricAffectingSpan {
        return RelativeSizeSpan(0.5f)
    }

    /**
     * Mode 3 is chosen only for dismissible, non-minimum message-category items in
     * computeDisplayMode.
     */
    private val hasMessageLayout: Boolean get() = displayMode == 3

    /**
     * Modes 2 and 3 can expand; 0 and 1 cannot.
     */
    val isExpandable get() = displayMode > 1

    val isSupported get() = displayMode > 0

    val expandedTextString: String get() = expandedText.toString()

    /**
     * Must be called before initExpandedContent!
     */
    fun initCollapsedContent() {
        // Idempotent: later calls return at once, so the collapsed fields are built once per item.
        if (collapsedInitialized) {
            return
        }

        appName = appNameFromExtras
        // Example: EXTRA_SHOW_WHEN true with when 0 shows no time, since 0 means no time was
        // supplied.
        if (extras.getBoolean(Notification.EXTRA_SHOW_WHEN) && whenTime != 0L) {
            timeInfo = RelativeTimeFormatter(context, whenTime)
        }
        title = extras.getCharSequence(Notification.EXTRA_TITLE)
        // A title equal to the app name adds nothing, so it is dropped; the header then falls back
        // to the app name.
        if (title == appName) {
            title = null
        }

        titleText = title
        // titleText and title must both be set before this call, because buildMessagingText
        // compares the sender with the passed title and may clear title.
        contentText = buildMessagingText(titleText)

        collapsedInitialized = true
    }

    /**
     * Requires initCollapsedContent to have been called first.
     */
    fun initExpandedContent() {
        // getAndSet marks the stage done before the work starts, so a second call, even on another
        // thread, returns at once and does not wait for the first to finish.
        if (expandedInitialized.getAndSet(true)) {
            return
        }

        if (LauncherApplication.isDebuggable && !collapsedInitialized) {
            throw RuntimeException("Collapsed content must be initialized before expanded content.")
        }

        val timings = TimingLogger("Performance", "loadExpandedContent")
        val builtActions = buildActions()
        // actions has to be assigned before findInlineReply, which scans actions and would
        // otherwise see the empty initial list.
        actions = builtActions
        val reply = findInlineReply()
        inlineReply = reply

        // The action that owns the inline reply goes first
        if (reply != null && actions.isNotEmpty() && actions.first() !== reply.notificationAction) {
            builtActions.remove(reply.notificationAction)
            builtActions.add(0, reply.notificationAction)
        }

        val notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
        val hasTitle = notificationTitle.isNullOrEmpty() == false

        if (hasTitle) {
            // The big title replaces titleText unless it equals the app name, in which case
            // titleText becomes null and the header falls back to the app name.
            titleText = when (appName) {
                notificationTitle -> null
                else ->
                    notificationTitle
            }
        }

        subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)

        // Must run before the icon loading below: for messaging style it may already set
        // largeIconDrawable from the sender avatar.
        buildContentText()

        // Drops text appearance spans from the app so text colour and size follow the launcher's
        // text view; other spans such as bold stay.
        removeTextAppearanceSpans(expandedText)

        timings.addSplit("expanded text")

        if (DeviceConfig.isMarshmallowOrNewer) {
            val smallIcon = notification.smallIcon
            smallIconDrawable = smallIcon?.loadDrawable(context)

            // Keeps an avatar that buildContentText already set and only otherwise falls back to
            // the notification's own large icon.
            largeIconDrawable = largeIconDrawable ?: notification.getLargeIcon()?.loadDrawable(context)
        }

        if (template == Notification.BigPictureStyle::class.java.name) {
            pictureDrawable = loadPictureDrawable()
        }

        timings.addSplit("images")

        timings.addSplit("Smart actions")
        timings.dumpToLog()

        needsRebind = hasMessageCategory

        // Computed last; applyThemeColors copies it into chipBackground for light themes on the
        // next bind.
        defaultTint = ColorStateList.valueOf(ColorUtils.adjustForContrast(color))
    }

    /**
     * Compares counts only, so two items with different smart replies of the same number count as
     * the same.
     */
    fun hasSameActions(other: NotificationItem): Boolean {
        return smartActions.size == other.smartActions.size
                && smartReplies.size == other.smartReplies.size
    }

    /**
     * Checks presence without loading the drawable; loadLargeIconDrawable does the loading.
     */
    fun hasLargeIcon(): Boolean {
        return DeviceConfig.isMarshmallowOrNewer && statusBarNotification.notification.getLargeIcon() != null
    }

    /**
     * Looks for the posting app's ApplicationInfo under two extras keys, the first taking
     * precedence, and labels it through the PackageManager; with neither present the app name is
     * null.
     */
    private val appNameFromExtras: String?
        get() {
            val applicationInfo: ApplicationInfo? =
                when {
                    extras.containsKey("android.appInfo") ->
                        extras.getParcelable("android.appInfo")
                    else ->
                        extras.getParcelable("android.rebuild.applicationInfo")
                }

            return when (applicationInfo) {
                null -> null
                else -> context.packageManager.getApplicationLabel(applicationInfo)?.toString()
            }
        }

    /**
     * Only the big picture bitmap is used, wrapped as a rounded drawable with the large corner
     * radius; a missing key or a null bitmap gives null.
     */
    private fun loadPictureDrawable(): Drawable? {
        if (extras.containsKey(Notification.EXTRA_PICTURE)) {
            val picture = extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)
            return when (picture) {
                null -> null
                else -> {
                    val result = RoundedBitmapDrawableFactory.create(context.resources, picture)
                    result.cornerRadius = context.resources.getDimension(R.dimen.corner_radius_large)

                    result
                }
            }
        }
        return null
    }

    /**
     * Returns the first action that has a free-form remote input and a pending intent; actions
     * lacking any of these are skipped. Smart replies, when present, replace the input's own
     * choices. Example: five smart replies give a reply with the first three.
     */
    private fun findInlineReply(): RemoteReplyAction? {
        if (actions.isEmpty()) {
            return null
        }

        for (notificationAction in actions) {
            val action = notificationAction.action ?: continue
            val remoteInputs = action.remoteInputs ?: continue
            val input = remoteInputs.firstOrNull { it.allowFreeFormInput } ?: continue
            val target = action.actionIntent ?: continue

            val choices = when {
                smartReplies.isNotEmpty() -> smartReplies
                else -> input.choices?.asList() ?: emptyList()
            }

            // Limit to 3 replies
            return RemoteReplyAction(this, notificationAction, action, target, input,
                    if (choices.size > 3) choices.subList(0, 3) else choices)
        }

        return null
    }

    /**
     * Up to three regular actions, from the wearable extender before Nougat when it has any,
     * otherwise from the notification. Then smart actions fill in, at most two and never past four
     * in total. Example: three regular actions leave room for min(1, 2) = 1 smart action; one
     * regular action allows two. Actions that fromAction turns into null are skipped, so fewer
     * than three can remain.
     */
    private fun buildActions(): MutableList<NotificationAction> {
        val wearableActions = mutableListOf<NotificationAction>()

        // Before Nougat, wearable actions take precedence over the regular ones
        if (!DeviceConfig.isNougatOrNewer && statusBarNotification.notification.extras.containsKey("android.wearable.EXTENSIONS")) {
            // Only the first three extender actions are considered, before null results are
            // dropped.
            val list = Notification.WearableExtender(statusBarNotification.notification).actions

            if (list != null && list.isNotEmpty()) {
                val size = min(list.size, 3)
                for (index in 0 until size) {
                    val action = list[index]
                    val notificationAction = NotificationAction.fromAction(action)
                    if (notificationAction != null) {
                        wearableActions.add(notificationAction)
                    }
                }
            }
        }

        // The notification's own actions are used only when no wearable action was collected.
        if (wearableActions.isEmpty()) {
            val actions = notification.actions
            if (actions != null && actions.isNotEmpty()) {
                // Get the first three actions
                val size = min(actions.size, 3)
                for (index in 0 until size) {
                    val action = actions[index]
                    val notificationAction = NotificationAction.fromAction(action)
                    if (notificationAction != null) {
                        wearableActions.add(notificationAction)
                    }
                }
            }
        }

        // Get maximum of two smart actions
        val smartActionCount = min(4 - wearableActions.size, 2)
        // Smart actions are converted with the context, unlike regular actions, and are added
        // after them, so they take the last chips.
        if (smartActionCount > 0 && smartActions.isNotEmpty() && DeviceConfig.hasSmartReplies) {
            for (index in 0 until min(smartActions.size, smartActionCount)) {
                wearableActions.add(NotificationAction.fromAction(smartActions[index], context))
            }
        }

        return wearableActions
    }

    /**
     * Starts a new builder on every call. Before Nougat a car-extension unread conversation takes
     * priority over the template; otherwise the template picks the appender, and templates without
     * one (including messaging before Nougat) fall through to the plain text line at the end.
     */
    private fun buildContentText() {
        expandedText = SpannableStringBuilder()
        if (!DeviceConfig.isNougatOrNewer) {
            if (extras.containsKey("android.car.EXTENSIONS") && DeviceConfig.isMarshmallowOrNewer) {
                if (appendUnreadConversation()) {
                    return
                }
            }
        }

        // Each handled template returns, so the plain text line below is appended only for
        // templates that are not handled.
        when (template) {
            Notification.BigTextStyle::class.java.name -> {
                appendBigText()
                return
            }
            Notification.BigPictureStyle::class.java.name -> {
                val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(bigText)) {
                    expandedText.append(bigText)
                } else {
                    val text = extras.getCharSequence(Notification.EXTRA_TEXT)

                    if (!TextUtils.isEmpty(text)) {
                        expandedText.append(text)
                    }
                }
                appendSummaryText()

                return
            }
            Notification.InboxStyle::class.java.name -> {
                appendInboxRows()
                return
            }
            Notification.MessagingStyle::class.java.name -> {
                if (DeviceConfig.isNougatOrNewer) {
                    appendMessagingStyle()
                    return
                }
            }
        }

        // Fallback for no template or an unhandled one: just the standard text line, or nothing
        // when it is empty.
        val textLine = extras.getCharSequence(Notification.EXTRA_TEXT)
        if (!TextUtils.isEmpty(textLine)) {
            expandedText.append(textLine)
        }
    }

    /**
     * Builds the messaging text and may set largeIconDrawable and titleText. With group
     * conversation support the explicit flag decides; otherwise a conversation title marks a group
     * conversation.
     */
    private fun appendMessagingStyle() {
        val parcelables = notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES) ?: return
        val isGroupConversation = when {
            DeviceConfig.hasIsGroupConversation -> extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)
            else -> extras.containsKey(Notification.EXTRA_CONVERSATION_TITLE)
        }

        val groups = groupMessages(Message.fromParcelables(parcelables))
        // A single sender outside a group conversation is shown as plain lines with the sender
        // moved into the title; anything else uses bold sender headers per group.
        if (groups.size == 1 && !isGroupConversation) {
            val group = groups.single()
            if (DeviceConfig.hasIsGroupConversation) {
                largeIconDrawable = group.loadIcon(context, color)
            }

            val builder = StringBuilder()
            if (titleText.isNullOrEmpty()) {
                // The title is taken from the sender, or the user's own identity, only when no
                // title came from the collapsed or big title.
                val sender = group.sender ?: messagingUser
                titleText = sender?.name
            }

            val lastIndex = group.messages.lastIndex
            for ((index, message) in group.messages.withIndex()) {
                builder.append(message.text)
                if (index != lastIndex) {
                    builder.append('\n')
                }
            }

            expandedText.append(builder)
        } else {
            val builder = SpannableStringBuilder()
            // Only the last ten groups are kept. Example: 14 groups give indices 4 to 13; a
            // half-line gap follows every printed group except index 13.
            val lastIndex = groups.lastIndex
            // Only the last ten groups are shown
            for (index in max(groups.size - 10, 0) until groups.size) {
                val group = groups[index]
                val sender = group.sender ?: messagingUser
                if (appendMessageGroup(builder, sender, group) && index != lastIndex) {
                    builder.appendNewline()
                }
            }

            // One-to-one chats with several groups use the avatar of the first group that has a
            // sender; group conversations keep the notification's own large icon.
            if (!isGroupConversation && DeviceConfig.hasIsGroupConversation) {
                largeIconDrawable = groups.firstOrNull { it.sender != null }?.loadIcon(context, color)
            }

            expandedText.append(builder)
        }
    }

    /**
     * Pre-Nougat car extension: the participants, joined by commas in bold, form a first line and
     * the unread messages follow. Returns true only when both participants and messages are
     * non-empty, so the caller then skips the template-based text.
     */
    private fun appendUnreadConversation(): Boolean {
        val carExtender = Notification.CarExtender(notification)

        val conversation = carExtender.unreadConversation
        if (conversation != null) {
            val participants = conversation.participants
            val messages = conversation.messages
            if (participants != null && participants.isNotEmpty() && messages != null && messages.isNotEmpty()) {
                // Get the title
                val participantBuilder = StringBuilder()
                for ((index, person) in conversation.participants.withIndex()) {
                    if (person == null || person.isEmpty()) {
                        continue
                    }

                    participantBuilder.append(person)
                    if (index < conversation.participants.size - 1) {
                        participantBuilder.append(", ")
                    }
                }
                if (participantBuilder.isNotEmpty()) {
                    expandedText.append(participantBuilder, boldSpan(), /* flags */ 0).append('\n')
                }

                // Combine all unread messages
                for ((index, message) in messages.withIndex()) {
                    // Null or empty messages are skipped along with their separators.
                    if (message == null || message.isEmpty()) {
                        continue
                    }

                    // Every message except the last is wrapped in a newline before and a
                    // half-height newline after; the last message gets neither.
                    if (index < messages.size - 1) {
                        expandedText.append('\n')
                    }
                    expandedText.append(message)
                    if (index < messages.size - 1) {
                        expandedText.append("\n", smallTextSpan(), /* flags */ 0)
                    }
                }

                appendSummaryText()
                // The summary line is appended here too, so the caller can return at once.
                return true
            }
        }

        return false
    }

    /**
     * Big text first, then the summary line; an empty big text leaves just the summary.
     */
    private fun appendBigText() {
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
        if (!TextUtils.isEmpty(bigText)) {
            expandedText.append(bigText)
        }
        appendSummaryText()
    }

    private fun appendSummaryText() {
        // The summary is added only before Nougat; on Nougat and newer every caller skips it.
        if (!DeviceConfig.isNougatOrNewer) {
            val summaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)
            if (summaryText?.isNotEmpty() == true) {
                // A half-line gap goes in only when text already precedes the summary, so it never
                // starts with a blank line.
                if (expandedText.isNotEmpty()) {
                    expandedText.appendNewline()
                }
                expandedText.append(summaryText)
            }
        }
    }

    /**
     * Empty rows are skipped without a gap, but a gap follows every non-last row, so an empty
     * final row leaves a trailing gap.
     */
    private fun appendInboxRows() {
        val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
        if (lines?.isNotEmpty() == true) {
            for ((index, line) in lines.withIndex()) {
                if (TextUtils.isEmpty(line)) {
                    continue
                }

                expandedText.append(line)

                if (index < lines.size - 1) {
                    expandedText.appendNewline()
                }
            }
        }
        appendSummaryText()
    }

    /**
     * Read by handleClick, which cancels the notification itself after a successful launch.
     */
    private val isAutoCancel get() = (notification.flags and Notification.FLAG_AUTO_CANCEL) != 0

    /**
     * The notification's own when value, not the post time; initCollapsedContent treats 0 as no
     * time.
     */
    val whenTime get() = notification.`when`

    /**
     * Constant true, so bindItem's visibility depends only on whether title and preview text
     * exist.
     */
    private val shouldShowContent get() = true

    /**
     * Binds the expanded tile, building the expanded content first when it has not been built yet.
     * The reply action shows as a chip; selectItem swaps it for the reply choices.
     */
    fun bindExpandedContent(position: Int, holder: NotificationAdapter.ComponentBase) {
        // Idempotent, so rebinding the same item does not rebuild the expanded content.
        initExpandedContent()
        bindViews(holder, false)
    }

    /**
     * Rebinds the chips with the inline reply's choices in place of the reply action.
     */
    fun bindSmartReply(holder: NotificationAdapter.ComponentBase) {
        // Passes isExpanded true, so the reply owner chip is dropped and the reply choices take
        // its place.
        bindActionChips(holder, true)
    }

    /**
     * The id is the one the app posted the notification with.
     */
    fun containsId(id: Long): Boolean {
        // The posted id is an Int, widened to Long before the comparison.
        return statusBarNotification.id.toLong() == id
    }

    /**
     * Both sets are checked by computeDisplayMode: a non-null template outside STYLE_TEMPLATES
     * gives mode 0, and a category in MESSAGE_CATEGORIES other than the message category gives
     * mode 1.
     */
    companion object {
        /**
         * Templates whose content can be shown; any other template makes the item unsupported.
         * Media notifications go to the media card instead.
         */
        val STYLE_TEMPLATES: Set<String> = setOf(
                Notification.BigTextStyle::class.java.name,
                Notification.BigPictureStyle::class.java.name,
                Notification.InboxStyle::class.java.name,
                Notification.MessagingStyle::class.java.name)

        /**
         * Message-like categories; all but the message category itself stay collapsed.
         */
        val MESSAGE_CATEGORIES: Set<String> = setOf(
                Notification.CATEGORY_MESSAGE,
                Notification.CATEGORY_EMAIL,
                Notification.CATEGORY_SOCIAL)
    }
}
