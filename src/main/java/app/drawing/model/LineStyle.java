package app.drawing.model;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * LineStyle – 줄 선의 형태
 * 값	형태	설명
 * 0	실선	연속된 실선으로 표시
 * 1	대시	짧게 끊기는 실선
 * 2	도트	등간격의 점으로 된 선
 */
public enum LineStyle {
   /**
    * Values match the table above; there is no fromValue here, so integers are not mapped back.
    */
   LINE(0),
   DASH(1),
   DOT(2);

   public final int getValue() {
      return value;
   }
   
   private final int value;
   private LineStyle(int value) {
      this.value = value;
   }
   
   @NotNull
   public final static Companion Companion;
   private static final EnumEntries $ENTRIES;
   
   
   @NotNull
   public static EnumEntries<LineStyle> getEntries() {
      return LineStyle.$ENTRIES;
   }
   
   static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
      // Assigned after $ENTRIES, since enum constants must initialize first.
      Companion = new Companion();
   }
   
   public static final class Companion {
   }
}
