package unnamed

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

/**
 * One spring animation of a view property: set the spring and start velocity, then setTarget
 * starts it towards the target value.
 */
class PressAnimator(view: View, property: DynamicAnimation.ViewProperty) {
    private val animation = SpringAnimation(view, property)

    fun setSpring(spring: SpringForce) {
        animation.spring = spring
    }

    fun setVelocity(velocity: Float) {
        // Takes effect when the animation starts; a running animation keeps its speed.
        animation.setStartVelocity(velocity)
    }

    fun setTarget(position: Float) {
        // Starts the animation when idle, or moves the target of a running one without a jump.
        animation.animateToFinalPosition(position)
    }
}
