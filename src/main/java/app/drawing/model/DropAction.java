/*
 * Gives each drop action an integer code equal to its declaration position, 0 to 4, read through
 * getValue. No code-to-constant lookup exists, and the static block fills the entries list once.
 */
package app.drawing.model;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DropAction {
  DUPLICATE(0),
  MERGE(1),
  PAGEEDIT_FOR_COPYRIGHT_SOURCE(2),
  SCRAP_FOR_COPYRIGHT_SOURCE(3),
  COPYRIGHT_IMAGE_PASTE(4);
  private final int value;private static final EnumEntries $ENTRIES;
  
  private DropAction(final int value) {
      this.value = value;
  }
  
  public final int getValue() {
      return this.value;
  }
  
  @NotNull
  public static EnumEntries<DropAction> getEntries() {
      return DropAction.$ENTRIES;
  }
  
  static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
  }
}
