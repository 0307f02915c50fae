package dralalio.launcher.util

import android.app.ActivityOptions
import android.content.Context
import android.os.Bundle
import android.view.View
import dralalio.launcher.R

/**
 * Activity launch animations.
 */
object LaunchOptions {

    /** Launch without a source view: the new screen slides in from the bottom. */
    fun makeOptionsBundle(context: Context): Bundle? =
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_bottom, R.anim.slide_out_top).toBundle()

    /** Launch from a view: the new screen opens out of the view's bounds. */
    fun makeViewOptionsBundle(view: View): Bundle? =
            ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.width, view.height).toBundle()

    /**
     * Same as makeViewOptionsBundle: the reveal starts at the view's top-left corner and covers
     * its full width and height.
     */
    fun fromView(view: View): Bundle? = makeViewOptionsBundle(view)
}
