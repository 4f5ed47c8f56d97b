package scheduling

/** A piece of work posted to run later; any Runnable (see save.DeferredRunnableHolder). */
typealias ScheduledRunnable = Runnable
