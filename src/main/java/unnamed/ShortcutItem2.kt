/*
 * Adapts a fixed set of shortcut fields to the LauncherItem interface. Most overrides return a
 * constructor value under a different name: packageKey returns id, flags returns rank, installTime
 * returns lastUpdate, label returns the short label and title returns the long label. The
 * remaining properties are constants or values fixed at construction, apart from categories and
 * intents, which callers may reassign.
 */
package unnamed

import android.content.ComponentName

/**
 * Represents a shortcut of an app
 */
class ShortcutItem2(
    override val packageName: String,
    private val id: String,
    private val shortLabel: CharSequence,
    private val longLabel: CharSequence,
    private val componentName: ComponentName,
    private val lastUpdate: Long,
    private val disabledMessage: CharSequence?,
    private val icon: android.graphics.drawable.Drawable,
    private val rank: Int,
    private val enabled: Boolean,
) : LauncherItem {

    private var pinned = false

    private var enabledByUser = false
    /**
     * Set once in init from the wall clock, so it records when this object was built, not when the
     * shortcut was updated.
     */
    private val creationTime: Long
    /**
     * Starts empty.
     */
    override var categories: Set<String> = emptySet()
    /**
     * Starts as an empty array; may be replaced with null.
     */
    override var intents: Array<android.content.Intent>? = arrayOf()
    /**
     * Both are fixed at true for every instance, so isShown and isAvailable always return true.
     */
    private val shown = true
    private val available = true

    init {
        this.creationTime = System.currentTimeMillis()
    }

    fun getPackage(): String? {
        return packageName
    }

    override val packageKey: String get() {
        return id
    }

    override val label: CharSequence get() {
        return shortLabel
    }

    override val title: CharSequence get() {
        return longLabel
    }

    override val flags: Int get() {
        return rank
    }

    override val component: android.content.ComponentName get() {
        return componentName
    }

    override val installTime: Long get() {
        return lastUpdate
    }

    override val description: CharSequence get() {
        // A null disabledMessage becomes an empty string, so callers always get a non-null
        // description.
        return disabledMessage ?: ""
    }

    /**
     * The density argument is ignored; every density gets the same drawable.
     */
    override fun getIconForDensity(density: Int): android.graphics.drawable.Drawable {
        return icon
    }

    fun isEnabledByUser(): Boolean {
        return enabledByUser
    }

    fun getCreationTime(): Long {
        return creationTime
    }

    fun isAvailable(): Boolean {
        return available
    }

    override val isPinned: Boolean get() {
        return pinned
    }

    fun isShown(): Boolean {
        return shown
    }

    override val isEnabled: Boolean get() {
        return enabled
    }

    // Held in memory only: no user, and nothing is suspended, hidden or a system item.
    override val userSerial: Long get() {
        return 0L
    }

    override val isSuspended: Boolean get() {
        return false
    }

    override val isHidden: Boolean get() {
        return false
    }

    override val isSystemItem: Boolean get() {
        return false
    }
}
