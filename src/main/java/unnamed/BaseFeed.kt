package unnamed

import dralalio.launcher.core.AppComponent

/**
 * A feed's identity (type and flags) and where it reports changes: the listeners of the
 * component's event bus.
 */
abstract class BaseFeed(
    val feedManager: FeedManager,
    val appComponent: AppComponent,
    val type: Int,
    val flags: Int,
) {
    /**
     * Read through the component on every access, not kept.
     */
    val eventBus
        get() = appComponent.eventBus
}
