/*
 * Two highlight styles, underline with code 0 and highlight with code 1, each exposing its code
 * through getValue; the static block builds the entries list from values().
 */
package app.drawing.model;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HighlightStyle {
  underline(0),
  highlight(1);
  private final int value;private static final EnumEntries $ENTRIES;
  
  private HighlightStyle(final int value) {
      this.value = value;
  }
  
  public final int getValue() {
      return this.value;
  }
  
  @NotNull
  public static EnumEntries<HighlightStyle> getEntries() {
      return HighlightStyle.$ENTRIES;
  }
  
  static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
  }
}
