package unnamed

import android.content.ComponentName

/**
 * Represents a shortcut of an app
 */
class ShortcutItem2(
    private val packageName: String,
    private val id: String,
    private val shortLabel: CharSequence,
    private val longLabel: CharSequence,
    private val componentName: ComponentName,
    private val lastUpdate: Long,
    private val disabledMessage: CharSequence?,
    private val icon: android.graphics.drawable.Drawable,
    private val rank: Int,
    private val enabled: Boolean,
) : AppShortcut {

    /**
     * Never changed after construction, so isPinned is always false.
     */
    private var pinned = false

    /**
     * Never changed after construction, so isEnabledByUser is always false.
     */
    private var enabledByUser = false
    /**
     * Set to construction time, not the time the shortcut was created by its app.
     */
    private val creationTime: Long
    /**
     * Starts empty; setCategories may set null, which getCategories then returns.
     */
    private var categories: Set<String?>? = emptySet()
    /**
     * Starts as an empty array; setIntents may replace it with null.
     */
    private var intents: Array<android.content.Intent?>? = arrayOf()
    /**
     * Both constant true: every instance reports shown and available.
     */
    private val shown = true
    private val available = true

    init {
        this.creationTime = System.currentTimeMillis()
    }

    override fun getPackageName(): String? {
        return packageName
    }

    override fun getId(): String? {
        return id
    }

    override fun getShortLabel(): CharSequence? {
        return shortLabel
    }

    override fun getLongLabel(): CharSequence? {
        return longLabel
    }

    override fun getRank(): Int {
        return rank
    }

    override fun getComponentName(): android.content.ComponentName? {
        return componentName
    }

    override fun getIntents(): Array<android.content.Intent?>? {
        return intents
    }

    override fun getLastUpdate(): Long {
        return lastUpdate
    }

    override fun getCategories(): Set<String?>? {
        return categories
    }

    fun setCategories(categories: Set<String?>?) {
        this.categories = categories
    }

    override fun getDisabledMessage(): CharSequence? {
        return disabledMessage
    }

    /**
     * The density argument is ignored; the same drawable is returned for all densities.
     */
    override fun getIcon(density: Int): android.graphics.drawable.Drawable? {
        return icon
    }

    override fun isEnabledByUser(): Boolean {
        return enabledByUser
    }

    override fun getCreationTime(): Long {
        return creationTime
    }

    override fun isAvailable(): Boolean {
        return available
    }

    override fun isPinned(): Boolean {
        return pinned
    }

    override fun isShown(): Boolean {
        return shown
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    fun setIntents(intents: Array<android.content.Intent?>?) {
        this.intents = intents
    }
}
