/*
 * Recolours the appcompat SearchView's inner views after the wallpaper. setColors looks up the
 * query text, the icon buttons in ICON_IDS and the search plate by their appcompat ids and tints
 * each one. Any view that is not found is skipped.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.graphics.ColorUtils

/**
 * Search field of the home toolbar, coloured after the wallpaper.
 */
class CustomSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = androidx.appcompat.R.attr.searchViewStyle)
    : SearchView(context, attrs, defStyleAttr) {

    val isIconifiedValue: Boolean
        get() = isIconified

    /** Text and icons in [textColor]; the underline of the field in [accentColor]. */
    fun setColors(accentColor: Int, textColor: Int) {
        findViewById<TextView>(androidx.appcompat.R.id.search_src_text)?.apply {
            setTextColor(textColor)
            // The hint uses the text colour with alpha 0x99 out of 0xFF, so it looks fainter than
            // typed text.
            setHintTextColor(ColorUtils.setAlphaComponent(textColor, 0x99))
        }
        for (id in ICON_IDS) {
            findViewById<ImageView>(id)?.setColorFilter(textColor)
        }
        // Tinting the plate's background recolours the underline under the query field.
        findViewById<View>(androidx.appcompat.R.id.search_plate)?.backgroundTintList = ColorStateList.valueOf(accentColor)
    }

    private companion object {
        val ICON_IDS = intArrayOf(
                androidx.appcompat.R.id.search_button,
                androidx.appcompat.R.id.search_close_btn,
                androidx.appcompat.R.id.search_mag_icon,
                androidx.appcompat.R.id.search_go_btn,
                androidx.appcompat.R.id.search_voice_btn)
    }
}
