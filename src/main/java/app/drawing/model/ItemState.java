/*
 * Item states carry a string value equal to each constant's name, returned by getValue. No lookup
 * from string to constant exists here, and entries are built once from values().
 */
package app.drawing.model;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ItemState {
  valid("valid"),
  invalid("invalid"),
  removed("removed"),
  downloading("downloading");

  private final String value;private static final EnumEntries $ENTRIES;
  
  private ItemState(final String value) {
      this.value = value;
  }
  
  @NotNull
  public final String getValue() {
      return this.value;
  }
  
  @NotNull
  public static EnumEntries<ItemState> getEntries() {
      return ItemState.$ENTRIES;
  }
  
  static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
  }
}
