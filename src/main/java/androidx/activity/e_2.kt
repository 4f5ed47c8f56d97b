package androidx.activity

/** Callers post the shared task runnable under its shrunk name; same task ids. */
typealias e_2 = TaskRunnable
