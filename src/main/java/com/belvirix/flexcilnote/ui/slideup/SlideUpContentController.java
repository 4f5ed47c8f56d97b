package com.belvirix.flexcilnote.ui.slideup;

import android.view.ViewGroup;
import org.jetbrains.annotations.NotNull;

public interface SlideUpContentController {
   ViewGroup findViewGroup(int id);

   /** Same as {@link #findViewGroup(int)}, under the name the account panel uses. */
   default ViewGroup inflateLayout(int id) {
      return findViewGroup(id);
   }

   /**
    * The create flag asks for the entry for this id to be made when none exists.
    */
   SlideUpContainerLayout.PopoverHolder getSlideUpEntry(int id, boolean create);

   SlideUpContainerLayout getInnerSlideupLayout();

   /**
    * The content view is required; animated and replace control how it is shown.
    */
   void showContent(@NotNull ViewGroup content, boolean animated, boolean replace);

   void setDimmed(boolean dimmed);

   /** Shows [content] in place of the current panel, as a plain slide-up page. */
   default void showContentsLayout(@NotNull ViewGroup content, boolean animated) {
      showContent(content, false, animated);
   }

   /**
    * Callers' name for setDimmed: true hides the panel with its slide-out animation, false
    * hides it at once.
    */
   default void hide(boolean animated) {
      setDimmed(animated);
   }

   /** Same as {@link #hide(boolean)}; content panels close their host through this name. */
   default void dismiss(boolean animated) {
      setDimmed(animated);
   }

   void dismiss();

   /** The panel closes the way its host normally hides it: with the slide-out animation. */
   default void doHideDefaultSlideAction() {
      setDimmed(true);
   }

   /** A sub panel (such as the review prompt) folds away: the panel hides with its animation. */
   default void minimizeSlideUpSubMenu() {
      setDimmed(true);
   }
}
