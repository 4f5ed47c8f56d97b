package app.player

/**
 * Marks the cached audio controller; its class object is the lock that guards creating the
 * single controller instance (see app.cache.LazyCacheHolder).
 */
interface CacheStoreLock
