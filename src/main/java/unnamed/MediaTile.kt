/*
 * A launcher list item that shows a media session's title, subtitle, artwork and play/pause state,
 * and sends taps to the session's transport controls. It reads from a MediaController and its
 * paired notification entry. Controller callbacks and theme-color changes update cached fields and
 * then ask activity.lifecycleHelper to refresh this item. bindViewHolder copies the cached state
 * into a MediaViewHolder. Artwork is chosen in this order: the metadata bitmap, then a
 * notification large icon loaded off the main thread, then a tinted music-note icon. release
 * undoes the callback and observer registrations made in init.
 */
package unnamed

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.notification.NotificationDotsController
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.sesame.ScaledTintDrawable
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewUtils2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaTile(
        activity: LauncherActivity,
        controllerPair: NotificationDotsController.ControllerEntryPair
) : ItemOptions(
        activity,
        6
), Typed, Observer<WallpaperColors2> {

    private val mediaController: MediaController = controllerPair.controller
    private val transportControls: MediaController.TransportControls = mediaController.run { transportControls }
    private var notificationState: NotificationItem = controllerPair.entry
    /**
     * Captured once at construction and null when the session has no metadata yet; the metadata
     * callback replaces it later.
     */
    private var description: MediaDescription? = mediaController.run { metadata?.description }
    private var artworkDrawable: Drawable? = buildArtworkDrawable(description)

    /**
     * Both values are negated, so skipVelocity is -5× and pressVelocity is -0.05× the
     * scaled minimum fling velocity.
     */
    private val skipVelocity = -ViewConfiguration.get(activity.context).run { scaledMinimumFlingVelocity } * 5.0f
    private val pressVelocity = -ViewConfiguration.get(activity.context).run { scaledMinimumFlingVelocity } * 0.05f
    /**
     * Springs back to scale 1 with a bouncy damping of 0.6; used for the play/pause press effect.
     */
    private val pressSpring = SpringForce(1.0f).apply {
        setDampingRatio(0.6f)
        setStiffness(400f)
    }
    /**
     * Rests at 0 so the skipped slot slides back to its original X translation.
     */
    private val releaseSpring = SpringForce(0.0f).apply {
        setDampingRatio(0.75f)
        setStiffness(200f)
    }

    /**
     * Playback changes are animated. Metadata changes re-read the controller's current metadata
     * rather than the callback argument, then rebuild the artwork.
     */
    private val controllerCallback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) { state?.let { updatePlaybackState(it, true) } }
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            description = mediaController.metadata?.description
            artworkDrawable = buildArtworkDrawable(description)
            applyPlayingState(false)
        }
    }

    private var defaultArtwork: Drawable? = null
    private var mediaArtwork: Drawable? = null
    /**
     * Null means no playback state has been seen yet, so updatePlayingFlag always records the
     * first non-buffering state.
     */
    private var playing: Boolean? = null
    private var artworkJob: Job? = null

    init {
        // Sets the initial flag with animate false, so construction does not request a refresh.
        mediaController.run { playbackState }?.let { updatePlaybackState(it, false) }
        mediaController.registerCallback(controllerCallback)
        activity.themeManager.colorsLiveData.observeForever(this)
    }

    /**
     * True while the notification has a large icon that applyArtwork has not loaded yet.
     */
    private var artworkPending: Boolean = notificationState.hasLargeIcon()

    override val type: Int
        get() = viewType

    override fun createTile(adapter: WidgetTileBase, parent: ViewGroup): WidgetTileBase.Tile =
        MediaViewHolder(activity, activity.widgetHost, parent)

    override fun getLeadingSlot(): Int {
        return 0
    }

    override fun getTrailingSlot(): Int {
        return 4
    }

    override fun getLayoutType(): Int {
        return if (notificationState.isDismissible) 3
        else 0
    }

    /**
     * Must be called when the item is discarded; observeForever keeps a reference to this item
     * until removeObserver runs.
     */
    fun release() {
        mediaController.unregisterCallback(controllerCallback)
        activity.themeManager.colorsLiveData.removeObserver(this)
    }

    private fun buildArtworkDrawable(description: MediaDescription?) =
            description?.iconBitmap?.let { BitmapDrawable(context.resources, it) }

    fun setNotificationState(notification: NotificationItem) {
        notificationState = notification
        // Metadata artwork always wins over the notification icon, so a new notification cannot
        // change what is shown.
        if (artworkDrawable != null) return

        // Stops any icon load started for the previous notification before deciding whether a new
        // one is needed.
        artworkJob?.cancel()
        artworkPending = notificationState.hasLargeIcon()
        // A refresh is requested only when a new icon must be loaded or a previously loaded icon
        // must be dropped; otherwise nothing changes.
        when {
            artworkPending -> applyPlayingState(false)
            mediaArtwork != null -> {
                mediaArtwork = null
                applyPlayingState(false)
            }
        }
    }

    override fun onOffsetChanged(offset: Int, range: Int) {
        // super only handles the offset when cancelNotification(false) returns false.
        if (!notificationState.cancelNotification(false)) {
            super.onOffsetChanged(offset, range)
        }
    }

    private fun applyPlayingState(cancel: Boolean) {
        // Every state change ends here and asks the host to rebind this item.
        activity.lifecycleHelper.refreshItem(this)
    }

    private fun updatePlaybackState(playbackState: PlaybackState, animate: Boolean) {
        // While buffering the current play/pause state is kept
        if (playbackState.state != PlaybackState.STATE_BUFFERING) {
            updatePlayingFlag(playbackState.state == PlaybackState.STATE_PLAYING, animate)
        }
    }

    private fun updatePlayingFlag(playing: Boolean, animate: Boolean) {
        // Repeated identical states do nothing. With animate false, the flag is stored but no
        // rebind is requested.
        if (this.playing == null || playing != this.playing) {
            this.playing = playing
            if (animate) {
                applyPlayingState(true)
            }
        }
    }

    /**
     * Cached until onChanged clears it. The music note is tinted with the theme's primary and
     * secondary colors at a scale of 0.5.
     */
    private fun loadDefaultArtwork(): Drawable {
        val cachedDrawable = defaultArtwork
        if (cachedDrawable != null) {
            return cachedDrawable
        }

        val noteIcon = context.getDrawable(R.drawable.ic_outline_music_note_24px)!!
        val colors = activity.themeManager.colorsLiveData.value!!
        val newIcon = ScaledTintDrawable(noteIcon, colors.primaryColor, colors.secondaryColor, 0.5f)
        defaultArtwork = newIcon

        return newIcon
    }

    private fun applyArtwork(viewHolder: MediaViewHolder) {
        val artworkDrawable = this.artworkDrawable
        if (artworkDrawable != null) {
            viewHolder.setArtwork(artworkDrawable)
            return
        }
        if (!artworkPending) {
            viewHolder.setArtwork(mediaArtwork ?: loadDefaultArtwork())
            return
        }

        // Reads the notification before switching threads so that later calls to
        // setNotificationState do not change which icon is loaded. A cancelled job stops here
        // without touching any state.
        val job = activity.launch {
            val notification = notificationState
            val icon = withContext(Dispatchers.Default) { notification.loadLargeIconDrawable() }
            if (!isActive) return@launch

            mediaArtwork = icon
            artworkPending = false
            artworkJob = null

            // Resolved again in priority order because metadata artwork may have arrived while the
            // icon was loading.
            val drawable = this@MediaTile.artworkDrawable ?: mediaArtwork ?: loadDefaultArtwork()
            viewHolder.onArtworkLoaded(drawable)
        }
        // Kept here so setNotificationState can cancel the load, and also handed to the view
        // holder.
        artworkJob = job
        viewHolder.setArtworkJob(job)
    }

    override fun bindViewHolder(viewHolder: WidgetTileBase.Tile) {
        // Throws IllegalArgumentException for any other tile type.
        require(viewHolder is MediaViewHolder)
        viewHolder.titleView.text = description?.title
        viewHolder.subtitleView.text = description?.subtitle

        // An unknown state (null) shows the play icon.
        val playPauseIcon = when {
            playing == true -> viewHolder.pauseDrawable()
            else -> viewHolder.playDrawable()
        }

        viewHolder.playPauseButton.setImageDrawable(playPauseIcon)
        applyArtwork(viewHolder)
    }

    private fun skipTrack(fromStart: Boolean, target: View) {
        // The next button (fromStart true) calls skipToNext in left-to-right layouts; in
        // right-to-left layouts the xor flips it to skipToPrevious, and the reverse holds for the
        // previous button.
        val direction = fromStart xor ViewUtils2.RtlHelper.isRtl()
        when {
            direction -> transportControls.skipToNext()
            else -> transportControls.skipToPrevious()
        }
        // Kicks the leading slot sideways and springs its X translation back to 0.
        PressAnimator(target, DynamicAnimation.TRANSLATION_X).apply {
            setSpring(releaseSpring)
            // The fling velocity points opposite the skip direction; skipVelocity is already
            // negative, five times the minimum fling velocity.
            setVelocity(if (direction) -skipVelocity else skipVelocity)
            setTarget(0f)
        }
    }

    override fun onClick(holder: WidgetTileBase.Tile, target: View) {
        when (target.id) {
            R.id.action_play -> {
                when {
                    // Pauses only when the state is known to be playing; an unknown state sends
                    // play.
                    playing == true -> transportControls.pause()
                    else -> transportControls.play()
                }
                // Both axes get the same small negative kick, so the button shrinks briefly and
                // then springs back to full size.
                PressAnimator(target, DynamicAnimation.SCALE_X).apply {
                    setSpring(pressSpring)
                    setVelocity(pressVelocity)
                    setTarget(1f)
                }
                PressAnimator(target, DynamicAnimation.SCALE_Y).apply {
                    setSpring(pressSpring)
                    setVelocity(pressVelocity)
                    setTarget(1f)
                }
            }
            R.id.action_skip_next -> skipTrack(true, holder.leadingSlotView)
            R.id.action_skip_prev -> skipTrack(false, holder.leadingSlotView)
            else -> {
                // Fallbacks in order: the notification handles the click itself, then the
                // session's activity intent is sent, then a chooser opens for the app's launcher
                // entry, found by its package name.
                if (notificationState.handleClick(target)) return
                if (LauncherUtil.sendPendingIntent(context, mediaController.run { sessionActivity }, null, target)) return

                LauncherUtil.startChooser(context, Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER)
                                .setPackage(mediaController.run { packageName }),
                        target)
            }
        }
    }

    override fun onChanged(colors: WallpaperColors2) {
        // The tinted icon depends on the theme colors, so it is rebuilt on the next bind.
        defaultArtwork = null /* invalidate */
        applyPlayingState(false)
    }

    override fun toString(): String {
        return "AALuxRyTfOAmfV0HaoVaam6CzuU"
    }

    companion object
}
