package bi

/** The smoothing config panel names the lab switches under this package; they live in [debug.DebugFlags]. */
typealias DebugFlags = debug.DebugFlags
