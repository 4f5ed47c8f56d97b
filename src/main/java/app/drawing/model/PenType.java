/*
 * Maps pen kinds to integer codes and back. Codes run 1 to 8, plus 20 for highlighter_squre.
 * fromValue delegates to ShapeRegistryCompanion, which scans values() for a matching code; when
 * nothing matches it returns ballPen instead of throwing, so an unknown code never raises.
 */
package app.drawing.model;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PenType {
   ballPen(1),
   highlighter(2),
   eraser(3),
   gesterPen(4),
   fountain(5),
   pencil(6),
   masking(7),
   shape(8),
   highlighter_squre(20);
   private final int value;private static final EnumEntries $ENTRIES;
   
   
   private PenType(final int value) {
      this.value = value;
   }
   
   public final int getValue() {
      return this.value;
   }
   
   @NotNull
   public static EnumEntries<PenType> getEntries() {
      return PenType.$ENTRIES;
   }
   
   static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());

      Companion = new ShapeRegistryCompanion();
   }
   
   @NotNull
   public final static ShapeRegistryCompanion Companion;

   /** Kotlin callers write PenType.fromValue; the lookup lives in the companion. */
   public static PenType fromValue(int value) {
      return ShapeRegistryCompanion.fromValue(value);
   }
   
   public static final class ShapeRegistryCompanion {
      // falls back to ballPen for unknown values
      public static PenType fromValue(int value) {
         for (PenType penType : PenType.values()) {
            if (penType.getValue() == value) {
               return penType;
            }
         }
         // For example, fromValue(9) or fromValue(0) finds no match and yields ballPen, the same
         // as fromValue(1), so callers cannot tell a bad code from a real ballPen.
         return PenType.ballPen;
      }
   }
}
