/*
 * Five log levels with no attached values, declared from Error to Trace; getEntries returns the
 * list built from values() at class initialization.
 */
package app.logging;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LogLevel {
  Error,
  Warning,
  Info,
  Debug,
  Trace;

  private static final EnumEntries $ENTRIES;

  static {
    $ENTRIES = EnumEntriesKt.enumEntries(values());
  }

  @NotNull 
  public static EnumEntries<LogLevel> getEntries() {
    return LogLevel.$ENTRIES;
  }
}
