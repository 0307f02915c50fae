package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/** Fans feed changes out to the registered item listeners. */
class EventBus {
    /**
     * Copy-on-write, so listeners may be added while another thread iterates; the same listener
     * may be added twice.
     */
    val listeners: MutableList<ItemListener> = CopyOnWriteArrayList()

    fun addListener(listener: ItemListener) {
        listeners.add(listener)
    }
}
