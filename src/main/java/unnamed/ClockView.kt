package unnamed

/**
 * The clock card of the home list.
 */
interface ClockView {

    /**
     * The clock card as an item; its details dialog offers moving the clock.
     */
    interface ClockItem
}
