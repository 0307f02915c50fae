/*
 * Holds a shortcut as a LauncherItem carrying only an id, package name, creation and update times,
 * and a flags bitmask. packageKey, installTime, getCreationTime, getPackage and isPinned answer
 * from these values, and packageName and flags are read directly. Every other accessor throws
 * UnsupportedOperationException, so callers must keep to the supported ones.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * Shortcut record that only carries id, package, timestamps and flags; the other accessors are unsupported.
 */
class ShortcutData(
    reserved: Int,
    private val id: String,
    private val creationTime: Long,
    override val packageName: String,
    private val lastUpdated: Long,
    override val flags: Int
) : LauncherItem {
    override val description: CharSequence get() {
        throw UnsupportedOperationException()
    }

    /**
     * Returns the shortcut id, not the package name.
     */
    override val packageKey: String get() {
        return id
    }

    override val label: CharSequence get() {
        throw UnsupportedOperationException()
    }

    override val categories: Set<String> get() {
        throw UnsupportedOperationException()
    }

    fun isDynamic(): Boolean {
        throw UnsupportedOperationException()
    }

    /**
     * Reports the last-updated time rather than the creation time.
     */
    override val installTime: Long get() {
        return lastUpdated
    }

    fun getCreationTime(): Long {
        return creationTime
    }

    override val intents: Array<Intent> get() {
        throw UnsupportedOperationException()
    }

    override fun getIconForDensity(density: Int): Drawable {
        throw UnsupportedOperationException()
    }

    /**
     * Same value as packageName.
     */
    fun getPackage(): String {
        return packageName
    }

    override val title: CharSequence get() {
        throw UnsupportedOperationException()
    }

    override val isEnabled: Boolean get() {
        throw UnsupportedOperationException()
    }

    fun isImmutable(): Boolean {
        throw UnsupportedOperationException()
    }

    fun getRank(): Int {
        throw UnsupportedOperationException()
    }

    override val component: ComponentName get() {
        throw UnsupportedOperationException()
    }

    fun isMutable(): Boolean {
        throw UnsupportedOperationException()
    }

    override val isPinned: Boolean get() {
        // Tests the bit with value 2: flags 3 gives true, and flags 1 gives false.
        return (flags and 2) == 2
    }

    override val userSerial: Long get() {
        throw UnsupportedOperationException()
    }

    override val isSuspended: Boolean get() {
        throw UnsupportedOperationException()
    }

    override val isHidden: Boolean get() {
        throw UnsupportedOperationException()
    }

    override val isSystemItem: Boolean get() {
        throw UnsupportedOperationException()
    }
}
