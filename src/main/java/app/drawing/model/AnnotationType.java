/*
 * Maps each annotation kind to a fixed integer code and back. getValue returns the code. fromValue
 * delegates to the Companion, whose lookup scans values() in declaration order and returns the
 * first constant with a matching code. If no constant matches, it throws NoSuchElementException.
 * The static block builds the entries list and the Companion instance once, after all constants
 * exist.
 */
package app.drawing.model;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AnnotationType {
   drawingBallPen(1),
   drawingHighlighter(2),
   annotationBallPen(10),
   annotationHighlighter(11),
   imageFile(20),
   textbox(30),
   shape(32),
   hyperlink(40),
   masking(50),
   annotationMasking(51),
   stickyNote(60),
   none(99),
   /**
    * Codes do not follow declaration order: pdfAnalysis is declared last but carries 0, so
    * ordinal() and getValue() differ for every constant.
    */
   pdfAnalysis(0);
   
   @NotNull
   public final static Companion Companion;
   private final int value;
   private static final EnumEntries $ENTRIES;
   


   private AnnotationType(final int value) {
      this.value = value;
   }
   
   public final int getValue() {
      return this.value;
   }
   
   /** Kotlin callers write AnnotationType.fromValue; the lookup lives in Companion. */
   @NotNull
   public static AnnotationType fromValue(int value) {
      return Companion.fromValue(value);
   }

   @NotNull
   public static EnumEntries<AnnotationType> getEntries() {
      return AnnotationType.$ENTRIES;
   }
   
   static {
           $ENTRIES = EnumEntriesKt.enumEntries(values());
           Companion = new Companion();
   }
   
   public static final class Companion {

      @NotNull
      public static AnnotationType fromValue(int value) {

         for (AnnotationType annotationType : AnnotationType.values()) {
            if (annotationType.getValue() == value) {
               return annotationType;
            }
         }
         // For example, fromValue(3) matches no code and ends here instead of getting a default.
         throw new NoSuchElementException("Array contains no element matching the predicate.");
      }
   }
}
