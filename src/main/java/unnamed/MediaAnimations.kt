package unnamed

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

/**
 * Spring of the media card's press and skip animations.
 */
typealias SpringConfig = SpringForce

/**
 * View properties the media card animates.
 */
object AnimatedProperty {
    @JvmField
    val TRANSLATION_X: DynamicAnimation.ViewProperty = DynamicAnimation.TRANSLATION_X
    @JvmField
    val SCALE_X: DynamicAnimation.ViewProperty = DynamicAnimation.SCALE_X
    @JvmField
    val SCALE_Y: DynamicAnimation.ViewProperty = DynamicAnimation.SCALE_Y
}

/**
 * One spring animation of a view property: set the spring and start velocity, then setTarget
 * starts it towards the target value.
 */
class PressAnimator(view: View, property: DynamicAnimation.ViewProperty) {
    private val animation = SpringAnimation(view, property)

    fun setSpring(spring: SpringConfig) {
        animation.spring = spring
    }

    fun setVelocity(velocity: Float) {
        animation.setStartVelocity(velocity)
    }

    fun setTarget(position: Float) {
        animation.animateToFinalPosition(position)
    }
}

/**
 * The media card on the home list is the media tile.
 */
typealias MediaCard = MediaTile
