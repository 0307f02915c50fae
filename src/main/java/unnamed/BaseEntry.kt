package unnamed

import android.content.ComponentName

/**
 * A stored component of an installed package.
 */
abstract class BaseEntry {
    /**
     * May be null.
     */
    abstract fun getPackageKey(): PackageKey?
    abstract fun getVersionCode(): Long
    abstract fun getComponentName(): ComponentName
}
