package unnamed

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import kotlinx.coroutines.Job

/**
 * Row of the media card: artwork, title and subtitle, skip back, play/pause and skip forward.
 * [playPauseButton] is the play/pause button, whose glyph shows the playing state; the artwork has
 * its own image view.
 */
class MediaViewHolder(activity: LauncherActivity, host: WidgetHost, group: ViewGroup) : WidgetTileBase.Tile(
    activity, host,
    LayoutInflater.from(group.context).inflate(R.layout.tile_media, group, false)
) {
    val titleView: TextView = itemView.findViewById(R.id.title_text_view)!!
    val subtitleView: TextView = itemView.findViewById(R.id.subtitle_text_view)!!
    val playPauseButton: ImageView = itemView.findViewById(R.id.action_play)!!
    private val artworkImageView: ImageView = itemView.findViewById(R.id.artwork_image_view)!!

    private var artworkJob: Job? = null

    init {
        // One listener for all three buttons; the bound item tells them apart by the view. Taps on
        // an unbound row do nothing.
        val click = View.OnClickListener { view -> boundItem?.onClick(this, view) }
        playPauseButton.setOnClickListener(click)
        itemView.findViewById<View>(R.id.action_skip_next)!!.setOnClickListener(click)
        itemView.findViewById<View>(R.id.action_skip_prev)!!.setOnClickListener(click)
    }

    override fun onRecycled() {
        // A load started for the previous item must not land on this row.
        artworkJob?.cancel()
        artworkJob = null
    }

    fun pauseDrawable(): Drawable = itemView.context.getDrawable(R.drawable.ic_media_pause)!!

    fun playDrawable(): Drawable = itemView.context.getDrawable(R.drawable.ic_media_play)!!

    fun setArtwork(drawable: Drawable) {
        artworkImageView.setImageDrawable(drawable)
    }

    fun onArtworkLoaded(drawable: Drawable) {
        // The load is done, so there is nothing left for onRecycled or a later load to cancel.
        artworkJob = null
        setArtwork(drawable)
    }

    fun setArtworkJob(job: Job) {
        // A row rebound before its previous load finishes cancels that load, so older artwork
        // cannot replace newer.
        artworkJob?.cancel()
        artworkJob = job
    }
}
