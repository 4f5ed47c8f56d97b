/*
 * Gives each drop outcome an integer code 0 to 3 that matches its declaration order, read through
 * getValue. The entries list comes from values(), with no reverse lookup.
 */
package app.drawing.model;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DropOutcome {
  NONE(0),
  TOAST(1),
  TOAST_ONCE(2),
  MODALPOPUP(3);
  private final int value;private static final EnumEntries $ENTRIES;
  
  private DropOutcome(final int value) {
      this.value = value;
  }
  
  public final int getValue() {
      return this.value;
  }
  
  @NotNull
  public static EnumEntries<DropOutcome> getEntries() {
      return DropOutcome.$ENTRIES;
  }
  
  static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
  }
}
