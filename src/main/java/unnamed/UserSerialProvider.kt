package unnamed

import android.os.UserHandle

/**
 * Gives the serial number that stored rows keep for a user profile.
 */
interface UserSerialProvider {
    fun serialNumberFor(user: UserHandle): Long
}
