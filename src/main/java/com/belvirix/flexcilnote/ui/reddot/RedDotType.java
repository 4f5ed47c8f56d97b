/*
 * Lists the kinds of red-dot indicator, each with a fixed integer code that getValue returns: NONE
 * is 0, then ETC, LEFT_DRAWABLE_BUTTON and TEXTVIEW take 1 to 3.
 */
package com.belvirix.flexcilnote.ui.reddot;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum RedDotType {
   NONE(0),
   ETC(1),
   LEFT_DRAWABLE_BUTTON(2),
   TEXTVIEW(3);

   @NotNull
   public static final RedDotType.Companion Companion = new RedDotType.Companion();
   private final int value;

   /**
    * Built once from values(), so getEntries keeps declaration order.
    */
   private static final EnumEntries<RedDotType> $ENTRIES = EnumEntriesKt.enumEntries(values());

   RedDotType(int value) {
      this.value = value;
   }
   @NotNull
   public static EnumEntries<RedDotType> getEntries() {
      return $ENTRIES;
   }
   public final int getValue() {
      return this.value;
   }

   public static final class Companion {
   }
}
