package config

/** The pen debug switches under the package some files import them from. */
typealias DebugFlags = debug.DebugFlags
