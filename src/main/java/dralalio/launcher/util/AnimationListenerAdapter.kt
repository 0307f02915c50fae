/*
 * Supplies empty repeat and start callbacks, so subclasses need only implement onAnimationEnd.
 */
package dralalio.launcher.util

import android.view.animation.Animation

abstract class AnimationListenerAdapter : Animation.AnimationListener {

    override fun onAnimationRepeat(anim: Animation?) { /* unused */
    }

    override fun onAnimationStart(anim: Animation?) { /* unused */
    }

}
