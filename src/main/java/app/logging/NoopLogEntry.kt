/*
 * A log entry whose operations all do nothing and are final, so subclasses cannot change that.
 */
package app.logging

 abstract class NoopLogEntry : LogEntry {
    override final fun withException(ex: Throwable) {
    }

     override final fun withValue(value: Any, key: String) {
     }

     override final fun withMessage(message: () -> String) {
     }

     override final fun send() {
     }
}
