package dralalio.launcher.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes

/**
 * Adds children made by factory, or removes the last ones, until the group has count children.
 */
fun ensureChildCount(group: ViewGroup, count: Int, factory: () -> View) {
    // factory is called once per missing child and must return a view that has no parent.
    while (group.childCount < count) {
        group.addView(factory())
    }
    // Removes from the end, so the first count children stay; count 0 removes them all.
    if (group.childCount > count) {
        group.removeViews(count, group.childCount - count)
    }
}

fun resolveDimension(context: Context, @DimenRes id: Int): Float = context.resources.getDimension(id)

fun resolveThemeColor(context: Context, @AttrRes attr: Int): Int = context.getThemeColor(attr)
