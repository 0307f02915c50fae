/*
 * Identifies a launcher activity by its component name together with its user profile, so the data
 * class's equality and hashing tell apart the same activity under different users. The secondary
 * constructors build the key from raw names, from a NotificationKey plus a class name, from a
 * LauncherActivityInfo, or from a stored LauncherItem whose user is looked up by serial.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle
import dralalio.launcher.core.AppComponent
import unnamed.LauncherItem

/**
 * A key for comparing ComponentName
 */
data class ComponentKey(val componentName: ComponentName, val user: UserHandle?) {
    constructor(packageName: String, className: String, user: UserHandle?): this(ComponentName(packageName, className), user)
    constructor(key: NotificationKey, className: String):
        this(
            ComponentName(key.packageName, className),
            key.user
        )
    constructor(info: LauncherActivityInfo): this(info.componentName, info.user)
    constructor(appComponent: AppComponent, item: LauncherItem) : this(
        item.packageName,
        item.component.className,
        appComponent.iconDatabase.getUserHandle(item.userSerial)
    )

    val packageName: String get() = componentName.packageName
    val className: String get() = componentName.className
    /**
     * Drops the class name, keeping only the package and the user.
     */
    fun toPackageUserKey() = NotificationKey(packageName, user)

    override fun toString() =
        "Dgjn3BKzdvo7UFEd(Lgjn3BKzdvo7VVUJbg=" + componentName + ", OBTv3jW8ffAjfg=" + user + ")"
}
