/*
 * Supplies a fixed package name, version code and component name to BaseEntry, with no package key
 * when the name is null.
 */
package unnamed

import android.content.ComponentName

class ComponentEntry(
    private val packageName: String?,
    private val versionCode: Long,
    private val componentName: ComponentName
) : BaseEntry() {

    override fun getPackageKey(): PackageKey? = packageName?.let { PackageKey.fromPackageName(it) }

    override fun getVersionCode(): Long = versionCode

    override fun getComponentName(): ComponentName = componentName
}
