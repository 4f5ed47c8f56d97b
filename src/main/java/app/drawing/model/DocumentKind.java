/*
 * Pairs each document kind with an integer code; 2, 3 and 6 to 98 are unused.
 * DocumentKindFactory.fromValue scans values() and returns the matching constant or throws
 * NoSuchElementException. The static block fills $ENTRIES and the Companion field, which holds a
 * DocumentKindFactory instance although fromValue is static.
 */
package app.drawing.model;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DocumentKind {
   type_pdf(0),
   type_directory(1),
   type_note(4),
   type_planner(5),
   type_lockpdf(99);
   private final int value;private static final EnumEntries $ENTRIES;
   
   
   private DocumentKind(final int value) {
      this.value = value;
   }
   
   public final int getValue() {
      return this.value;
   }
   
   @NotNull
   public static EnumEntries<DocumentKind> getEntries() {
      return DocumentKind.$ENTRIES;
   }
   
   static {
           $ENTRIES = EnumEntriesKt.enumEntries(values());
           Companion = new DocumentKindFactory();
   }
   
   @NotNull
   public final static DocumentKindFactory Companion;
   
   public static final class DocumentKindFactory {
      public static DocumentKind fromValue(int value) {
         for (DocumentKind docKind : DocumentKind.values()) {
            if (docKind.getValue() == value) {
               return docKind;
            }
         }
         // An unused code such as 2 reaches this throw rather than a fallback constant.
         throw new NoSuchElementException("Array contains no element matching the predicate.");
      }
   }
}
