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
      // Every selection is accepted, including an empty one.
      return true;
   }

   @Override
   public final void onCancel() {
   }

   @Override
   public final FileItemSelectorLayout.SelectorConfig getSelectorConfig() {
      return null;
   }

   /**
    * A null selection is passed on as a null value rather than being skipped.
    */
   @Override
   public final void onSelectionChanged(Set<String> selection) {
      String value;
      if (selection != null) {
         value = CollectionsKt.firstOrNull(selection);
      } else {
         value = null;
      }

      // Nothing is saved when the container has no sync callback set.
      SettingSyncCallback callback = this.container.settingSyncCallback;
      if (callback != null) {
         callback.onValueSaved(this.key, value);
      }

   }

   // The listener's other requests, as its interface defines them (Kotlin interface bodies are not
   // inherited by Java classes here).
   @Override
   public final FileItemSelectorLayout.SizeConfig getSizeConfig() {
      return FileItemSelectorLayout.FileItemSelectorListener.DefaultImpls.getSizeConfig(this);
   }

   @Override
   public final boolean validateSelection(ArraySet<String> selectedKeys) {
      return FileItemSelectorLayout.FileItemSelectorListener.DefaultImpls.validateSelection(this, selectedKeys);
   }

   @Override
   public final boolean canSelect(ArraySet<?> selected) {
      return FileItemSelectorLayout.FileItemSelectorListener.DefaultImpls.canSelect(this, selected);
   }

   @Override
   public final boolean isDeletable(ArraySet<String> selectedItems) {
      return FileItemSelectorLayout.FileItemSelectorListener.DefaultImpls.isDeletable(this, selectedItems);
   }

   @Override
   public final FileItemSelectorLayout.ConfirmInfo confirmInfo() {
      return FileItemSelectorLayout.FileItemSelectorListener.DefaultImpls.confirmInfo(this);
   }

   @Override
   public final FileItemSelectorLayout.SelectorConfig config() {
      return FileItemSelectorLayout.FileItemSelectorListener.DefaultImpls.config(this);
   }

   @Override
   public final FileItemSelectorLayout.SelectorConfig createConfig() {
      return FileItemSelectorLayout.FileItemSelectorListener.DefaultImpls.createConfig(this);
   }

   @Override
   public final void onSelectionConfirmed(Set<String> selectedKeys) {
      FileItemSelectorLayout.FileItemSelectorListener.DefaultImpls.onSelectionConfirmed(this, selectedKeys);
   }

   @Override
   public final void onDismiss() {
      FileItemSelectorLayout.FileItemSelectorListener.DefaultImpls.onDismiss(this);
   }
}
