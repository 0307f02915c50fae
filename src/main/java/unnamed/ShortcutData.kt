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
    private val packageName: String,
    private val lastUpdated: Long,
    private val flags: Int
) : ShortcutInfoBase {
    /**
     * Throws for every accessor except id, package, timestamps and isPinned.
     */
    override fun getDisabledMessage(): CharSequence {
        throw UnsupportedOperationException()
    }

    override fun getId(): String {
        return id
    }

    override fun getShortLabel(): CharSequence {
        throw UnsupportedOperationException()
    }

    override fun getCategories(): Set<String> {
        throw UnsupportedOperationException()
    }

    override fun isDynamic(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun getLastUpdated(): Long {
        return lastUpdated
    }

    override fun getCreationTime(): Long {
        return creationTime
    }

    override fun getIntents(): Array<Intent> {
        throw UnsupportedOperationException()
    }

    override fun getIcon(density: Int): Drawable {
        throw UnsupportedOperationException()
    }

    override fun getPackage(): String {
        return packageName
    }

    override fun getLongLabel(): CharSequence {
        throw UnsupportedOperationException()
    }

    override fun isEnabled(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun isImmutable(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun getRank(): Int {
        throw UnsupportedOperationException()
    }

    override fun getActivity(): ComponentName {
        throw UnsupportedOperationException()
    }

    override fun isMutable(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun isPinned(): Boolean {
        // Pinned state is bit value 2 of flags; for example flags 3 gives true, flags 1 gives
        // false.
        return (flags and 2) == 2
    }
}
