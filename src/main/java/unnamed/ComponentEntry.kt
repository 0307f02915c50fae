package unnamed

class ComponentEntry(
    private val packageName: String?,
    private val versionCode: Long,
    private val componentName: ComponentRef
) : BaseEntry() {

    /**
     * A null package name yields no package key.
     */
    override fun getPackageKey(): PackageKey? = packageName?.let { PackageKey.fromPackageName(it) }

    override fun getVersionCode(): Long = versionCode

    override fun getComponentName(): ComponentRef = componentName
}
