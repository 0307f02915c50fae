package dralalio.launcher.notification

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import dralalio.launcher.R

/**
 * Consecutive messages from one sender.
 */
class MessageGroup(val senderKey: CharSequence?, first: Message) {

    /**
     * Never empty: the list starts with first and only grows, so first() in sender cannot fail.
     */
    private val messageList = arrayListOf(first)

    val messages: List<Message> get() = messageList

    val sender: Person? get() = messageList.first().sender

    fun addMessage(message: Message) {
        messageList.add(message)
    }

    /**
     * The sender's picture, or the placeholder tinted with color when the sender has none.
     */
    fun loadIcon(context: Context, color: Int): Drawable? {
        val icon = sender?.icon?.loadDrawable(context)
        if (icon != null) {
            return icon
        }
        // mutate() keeps the tint on this copy, so other users of the placeholder are not tinted.
        return ContextCompat.getDrawable(context, R.drawable.notification_sender_placeholder)?.mutate()?.apply {
            setTint(color)
        }
    }
}
