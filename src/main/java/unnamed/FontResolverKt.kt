/*
 * Resolves a Typeface for a MaterialDialog from exactly one source: a font resource id, or a theme
 * attribute that points to one. Load failures become null.
 */
package unnamed

import android.content.Context
import androidx.core.content.res.ResourcesCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.utils.MDUtil

fun MaterialDialog.resolveFont(resId: Int? = null, attrRes: Int? = null): android.graphics.Typeface? {
    // Fails unless exactly one of resId and attrRes is given, so the else branch can require
    // attrRes.
    MDUtil.assertOneSet("font", attrRes, resId)
    if (resId != null) {
        return context.loadFont(resId)
    } else {
        val resolvedAttrRes = requireNotNull(attrRes)
        val attributes = context.theme.obtainStyledAttributes(intArrayOf(resolvedAttrRes))
        try {
            // A value of 0 means the theme does not set the attribute, so null is returned without
            // loading anything.
            val fontId = attributes.getResourceId(0, 0)
            return if (fontId != 0) context.loadFont(fontId)
            else null
        } finally {
            // Recycling in finally returns the TypedArray on every path, including when loading
            // fails.
            attributes.recycle()
        }
    }
}

private fun Context.loadFont(id: Int): android.graphics.Typeface? {
    return try {
        ResourcesCompat.getFont(this, id)
    } catch (t: Throwable) {
        // Any failure is printed and turned into null, so resolveFont never throws from loading.
        t.printStackTrace()
        null
    }
}
