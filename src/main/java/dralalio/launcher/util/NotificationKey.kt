/*
 * Identifies notifications by package name and user handle, with equality and hashing over both
 * fields so that keys built from different sources match. A key can come from a save slot or a
 * user serial, resolved through the component's icon database, or from a status bar notification,
 * and updateFrom refreshes an existing key in place.
 */
package dralalio.launcher.util

import android.os.UserHandle
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.AppComponent
import unnamed.SaveSlot

class NotificationKey()
{
	var packageName: String = ""
		private set
	var user: UserHandle? = null
		private set

	constructor(component: AppComponent, slot: SaveSlot)
		: this(slot.packageName, component.iconDatabase.getUserHandle(slot.userSerial))
	constructor(component: AppComponent, packageName: String, userSerial: Long)
		: this(packageName, component.iconDatabase.getUserHandle(userSerial))
	constructor(notification: StatusBarNotification)
			: this(notification.packageName, notification.user)

	/**
	 * This changes the hash code, so a key held in a hash-based set or map must not be updated
	 * while it is stored there.
	 */
	fun updateFrom(notification: StatusBarNotification) {
		packageName = notification.packageName
		user = notification.user
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is NotificationKey) return false
		if (packageName != other.packageName) return false
		if (user != other.user) return false
		return true
	}

	override fun hashCode(): Int {
		var result = packageName.hashCode()
		// Combines with the multiplier 31; a null user contributes 0.
		result = 31 * result + (user?.hashCode() ?: 0)
		return result
	}

	override fun toString(): String {
		return "HQbpxxy6dsE8fkY(PQbpxxy6dtoudlE='$packageName', OBTv3jW8ffAjfg=$user)"
	}

	constructor(packageName: String, user: UserHandle?) : this() {
		this.packageName = packageName
		this.user = user
	}
}
