/*
 * Sends a chosen file back through the layout's backup action listener, stored under the key given
 * at construction. Every selection is accepted, cancelling does nothing, and no selector config is
 * supplied.
 */
package com.belvirix.flexcilnote.ui.slideup;

import android.util.ArraySet;
import app.listener.SettingSyncCallback;
import java.util.Set;
import kotlin.collections.CollectionsKt;

public final class SettingLayoutFileSelectorListener implements FileItemSelectorLayout.FileItemSelectorListener {
   public final SettingLayout layout;
   public final String key;

   public SettingLayoutFileSelectorListener(SettingLayout layout, String key) {
      this.layout = layout;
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
         // Saves only the set's first element in iteration order. For {"b.png"} that is "b.png";
         // an empty or null set saves null.
         value = CollectionsKt.firstOrNull(selection);
      } else {
         value = null;
      }

      // Nothing is saved if the layout has no listener.
      SettingSyncCallback callback = this.layout.backupActionListener;
      if (callback != null) {
         callback.onValueSaved(this.key, value);
      }

   }
}
