/*
 * Passes a file selection back to the container's settings sync callback under the key given at
 * construction. Every selection is accepted, cancelling does nothing, and no selector config is
 * supplied.
 */
package com.belvirix.flexcilnote.ui.slideup;

import android.util.ArraySet;
import app.listener.SettingSyncCallback;
import java.util.Set;
import kotlin.collections.CollectionsKt;

public final class CompactContainerFileSelectorListener implements FileItemSelectorLayout.FileItemSelectorListener {
   public final SettingCompactContainer container;
   public final String key;

   public CompactContainerFileSelectorListener(SettingCompactContainer container, String key) {
      this.container = container;
      this.key = key;
   }

   @Override
   public final boolean isSelectionValid(ArraySet selection) {
      return true;
   }

   @Override
   public final void onCancel() {
   }

   @Override
   public final FileItemSelectorLayout.SelectorConfig getSelectorConfig() {
      return null;
   }

   @Override
   public final void onSelectionChanged(Set<String> selection) {
      String value;
      if (selection != null) {
         // Only one value is saved: the first in the set's iteration order. For {"a.pdf"} that is
         // "a.pdf"; an empty set gives null.
         value = CollectionsKt.firstOrNull(selection);
      } else {
         value = null;
      }

      // When the container has no callback, the selection is dropped without error.
      SettingSyncCallback callback = this.container.settingSyncCallback;
      if (callback != null) {
         callback.onValueSaved(this.key, value);
      }

   }
}
