/*
 * A logger that is disabled at every level and hands out LogEntry.Noop; trace, warn and debug only
 * call isEnabled and discard its result.
 */
package app.logging

 abstract class NoopLogger : Logger {
     override final fun trace(e: Throwable?, msg: () -> String) {
         isEnabled(LogLevel.Trace)
     }

     override final fun warn(e: Throwable?, msg: () -> String) {
         isEnabled(LogLevel.Warning)
     }

     override final fun entry(level: LogLevel): LogEntry {
         return LogEntry.Noop
     }

     override final fun isEnabled(level: LogLevel): Boolean {
         return false
     }

     override final fun debug(e: Throwable?, msg: () -> String) {
         isEnabled(LogLevel.Debug)
     }
}
