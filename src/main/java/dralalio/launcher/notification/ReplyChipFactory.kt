package dralalio.launcher.notification

import android.content.res.ColorStateList
import android.view.ViewGroup
import com.google.android.material.chip.Chip
import dralalio.launcher.core.LauncherApplication

/**
 * Acts on a tap on a reply choice chip.
 */
object ReplyChipFactory {

    /**
     * Sends the choice through the notification's inline reply, then marks the chip as the sent
     * one: its outline doubles, the other choices fade, and no chip in the group takes a second
     * tap.
     */
    fun onClick(chip: Chip, item: NotificationItem, choice: CharSequence, strokeWidth: Float, chipGroup: ViewGroup, colors: ColorStateList) {
        // Without an inline reply nothing is sent and the chips are left unchanged.
        val reply = item.inlineReply ?: return
        reply.sendReply(LauncherApplication.getLauncher(chip.context), choice)
        for (i in 0 until chipGroup.childCount) {
            val other = chipGroup.getChildAt(i)
            // Every chip is disabled, the tapped one included, so the same choice cannot be sent
            // twice.
            other.isEnabled = false
            if (other !== chip) {
                other.alpha = 0.5f
            }
        }
        chip.chipBackgroundColor = colors
        chip.chipStrokeWidth = strokeWidth * 2
        // The outline takes the text color, so the sent chip stands out against the faded ones.
        chip.chipStrokeColor = ColorStateList.valueOf(chip.currentTextColor)
    }
}
