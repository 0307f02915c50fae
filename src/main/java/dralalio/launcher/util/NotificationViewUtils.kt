package dralalio.launcher.util

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

/**
 * Adds children made by factory, or removes the last ones, until the group has count children.
 */
fun ensureChildCount(group: ViewGroup, count: Int, factory: () -> View) {
    while (group.childCount < count) {
        group.addView(factory())
    }
    if (group.childCount > count) {
        group.removeViews(count, group.childCount - count)
    }
}

fun resolveDimension(context: Context, @DimenRes id: Int): Float = context.resources.getDimension(id)

/**
 * The colour the context's theme sets for attr, or 0 when the theme does not set it.
 */
fun resolveThemeColor(context: Context, @AttrRes attr: Int): Int {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(attr, value, true)) {
        return 0
    }
    return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
}
