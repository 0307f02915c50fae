package unnamed

/**
 * Something the actions of home-list tiles are handed to; what it handles is up to its subtypes.
 */
interface ActionHandler
