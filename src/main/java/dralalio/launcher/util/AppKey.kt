/*
 * Identifies a launchable activity for one user by pairing its ComponentName with a numeric user
 * id. The secondary constructors build a key from package and class names, or from a
 * LauncherActivityInfo whose user handle the given provider turns into a serial number.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import unnamed.UserSerialProvider

class AppKey(
    private val component: ComponentName,
    private val userId: Long
) {

    constructor(packageName: String, className: String, userId: Long) : this(
        ComponentName(packageName, className),
        userId
    )

    constructor(userSerialProvider: UserSerialProvider, info: LauncherActivityInfo) : this(
        info.componentName,
        userSerialProvider.serialNumberFor(info.user)
    )

    val packageName: String get() = component.packageName

    /**
     * Keys are equal only when both component and user id match, so one activity under two users
     * stays distinct; hashCode uses the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppKey) return false

        if (component != other.component) return false
        if (userId != other.userId) return false

        return true
    }

    override fun hashCode(): Int = 31 * component.hashCode() + userId.hashCode()

    /**
     * Drops the class name, so every activity of one package and user maps to the same
     * FileMetadata.
     */
    fun toKey(): FileMetadata = FileMetadata(packageName, userId)

    override fun toString(): String = "Dgjn3BKzdvo7UFEd(Lgjn3BKzdvo7VVUJbg=$component, OBTv3jW8ffAjfg=$userId)"

}
