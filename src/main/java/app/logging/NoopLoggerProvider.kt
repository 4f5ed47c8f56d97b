/*
 * Returns Logger.Noop for every name, and subclasses cannot override this.
 */
package app.logging

 abstract class NoopLoggerProvider : LoggerProvider {
     override final fun getLogger(name: String): Logger {
         return Logger.Noop
     }
}
