/*
 * Logs on behalf of one named component: trace, debug, warn and info go through the coroutine
 * context's log function under that name, while entry and isEnabled are answered by the delegate
 * logger.
 */
package app.logging

import kotlin.coroutines.CoroutineContext

class ComponentLogger(
    val context: CoroutineContext,
    val delegate: Logger,
    val sourceComponent: String
) : Logger {
    override fun trace(e: Throwable?, msg: () -> String)
        = context.log(LogLevel.Trace, sourceComponent, e, msg)

    override fun warn(e: Throwable?, msg: () -> String)
        = context.log(LogLevel.Warning, sourceComponent, e, msg)

    override fun entry(level: LogLevel): LogEntry
        = delegate.entry(level)

    override fun isEnabled(level: LogLevel): Boolean
        = delegate.isEnabled(level)

    override fun debug(e: Throwable?, msg: () -> String)
        = context.log(LogLevel.Debug, sourceComponent, e, msg)

    /**
     * Declared without override, so info is reachable only through a ComponentLogger reference,
     * not through Logger.
     */
    fun info(e: Throwable?, msg: () -> String)
        = context.log(LogLevel.Info, sourceComponent, e, msg)
}
