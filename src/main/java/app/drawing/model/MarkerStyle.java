/*
 * Marker styles with integer codes 0 to 2 that follow declaration order, read through getValue.
 * The static block builds the entries list and then the Companion instance; the Companion class
 * declares no members.
 */
package app.drawing.model;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MarkerStyle {
   CHECK(0),
   STRIPE(1),
   DOT(2);
   private final int value;private static final EnumEntries $ENTRIES;
   
   private MarkerStyle(final int value) {
      this.value = value;
   }
   public final int getValue() {
      return this.value;
   }
   
   @NotNull
   public static EnumEntries<MarkerStyle> getEntries() {
      return MarkerStyle.$ENTRIES;
   }
   
   static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
      // Assigning Companion here is legal even though its field is declared further down.
      Companion = new Companion();
   }
   
   @NotNull
   public final static Companion Companion;
   
   public static final class Companion {
   }
}
