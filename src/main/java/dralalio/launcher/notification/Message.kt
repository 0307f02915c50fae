package dralalio.launcher.notification

import android.os.Bundle
import android.os.Parcelable
import androidx.core.app.Person
import dralalio.launcher.util.DeviceConfig

/**
 * One message of a MessagingStyle notification. Messages without a sender are the user's own.
 */
class Message(val text: CharSequence, val sender: Person?) {

    /**
     * What tells senders apart: the person's key, or else the name.
     */
    val senderKey: CharSequence?
        get() = sender?.key ?: sender?.name

    companion object {

        /**
         * Reads the message bundles of Notification.EXTRA_MESSAGES, skipping anything else.
         */
        fun fromParcelables(parcelables: Array<out Parcelable>): List<Message> {
            // Sized for the case where every entry is a bundle.
            val messages = ArrayList<Message>(parcelables.size)
            for (parcelable in parcelables) {
                // Entries that are not bundles are skipped, so the list can be shorter than the
                // array.
                val bundle = parcelable as? Bundle ?: continue
                // A bundle without text still becomes a message, with empty text.
                messages.add(Message(bundle.getCharSequence("text") ?: "", senderOf(bundle)))
            }
            return messages
        }

        // Newer platforms store the sender as a Person, older ones only its name.
        private fun senderOf(bundle: Bundle): Person? {
            // The android.app.Person in "sender_person" is read only when
            // DeviceConfig.hasIsGroupConversation allows it.
            if (DeviceConfig.hasIsGroupConversation) {
                val person = bundle.getParcelable<android.app.Person>("sender_person")
                if (person != null) {
                    return Person.fromAndroidPerson(person)
                }
            }
            // Neither a person nor a name means no sender, which marks the message as the user's
            // own.
            val name = bundle.getCharSequence("sender") ?: return null
            return Person.Builder().setName(name).build()
        }
    }
}
