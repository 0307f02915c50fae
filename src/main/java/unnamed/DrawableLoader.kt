package unnamed

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/** Loads drawable resources, vector drawables included. */
object DrawableLoader {

    /** The drawable, or null when the context's resources do not hold it. */
    fun getDrawable(context: Context, @DrawableRes resId: Int): Drawable? = try {
        // AppCompatResources also inflates vector drawables on older platforms; an unknown id
        // throws NotFoundException, which turns into null.
        AppCompatResources.getDrawable(context, resId)
    } catch (e: Resources.NotFoundException) {
        null
    }
}
