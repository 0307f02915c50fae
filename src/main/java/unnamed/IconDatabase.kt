package unnamed

import android.content.Context
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import java.util.concurrent.ConcurrentHashMap

/**
 * The user profiles whose apps the launcher shows (this user and its work profiles), with the
 * serial numbers stored rows use for them.
 */
class IconDatabase private constructor(context: Context) : UserSerialProvider {

    private val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
    /**
     * Serial numbers cached per profile.
     */
    private val serials = ConcurrentHashMap<UserHandle, Long>()

    /**
     * The user this app runs as.
     */
    val user: UserHandle = Process.myUserHandle()

    /**
     * Volatile, so a refresh on one thread is seen by readers on others. The list is replaced as a
     * whole, never changed in place.
     */
    @Volatile
    var userProfiles: List<UserHandle> = loadProfiles()
        private set

    /**
     * The profiles that are switched off or locked, whose apps cannot be started now.
     */
    val disabledUserProfiles: List<UserHandle>
        get() = userProfiles.filter { !isUserEnabled(it) }

    val enabledUserSerials: List<Long>
        get() = userProfiles.filter { isUserEnabled(it) }.map { serialNumberFor(it) }

    /**
     * Falls back to this user alone when the system gives no list.
     */
    private fun loadProfiles(): List<UserHandle> = userManager.userProfiles ?: listOf(user)

    /**
     * Rereads the profiles after one was added or removed.
     */
    fun refresh() {
        // Cleared first, so no serial of a removed profile stays cached.
        serials.clear()
        userProfiles = loadProfiles()
    }

    /**
     * Asked of the system once per profile; under a race the lookup may run twice, with the same
     * result.
     */
    override fun serialNumberFor(user: UserHandle): Long =
        serials.getOrPut(user) { userManager.getSerialNumberForUser(user) }

    /**
     * Null when no profile has this serial, for example one stored for a removed profile.
     */
    fun getUserHandle(serial: Long): UserHandle? = userManager.getUserForSerialNumber(serial)

    /**
     * This user is always on while the launcher runs; a work profile can be switched off or locked.
     */
    fun isUserEnabled(user: UserHandle?): Boolean {
        // A null user means this user.
        val handle = user ?: this.user
        return handle == this.user || (!userManager.isQuietModeEnabled(handle) && userManager.isUserUnlocked(handle))
    }

    /**
     * Apps of this user are started directly; those of other profiles go through LauncherApps.
     */
    fun isUserAllowed(user: UserHandle?): Boolean = user == null || user == this.user

    companion object {
        @Volatile
        private var instance: IconDatabase? = null

        fun getInstance(context: Context): IconDatabase =
            instance ?: synchronized(this) {
                // The second check under the lock keeps two threads from each building an
                // instance. The application context is kept, so no activity is held.
                instance ?: IconDatabase(context.applicationContext).also { instance = it }
            }
    }
}
