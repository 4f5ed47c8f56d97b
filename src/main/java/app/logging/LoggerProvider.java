/*
 * Exposes the DefaultLogger singleton INSTANCE through one static field, logger.
 */
package app.logging;

import loggers.DefaultLogger;

import org.jetbrains.annotations.NotNull;

public final class LoggerProvider {
  @NotNull
  public static final DefaultLogger logger = DefaultLogger.INSTANCE;
}
