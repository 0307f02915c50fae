package unnamed

import android.widget.ImageView

/**
 * A tile that shows a picture.
 */
interface PictureTile {
    /**
     * Implementers return the image view that shows the picture, e.g. a notification's expanded
     * picture.
     */
    val picture: ImageView
}
