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
      // A null selection is passed on as a null value rather than being skipped.
      if (selection != null) {
         value = CollectionsKt.firstOrNull(selection);
      } else {
         value = null;
      }

      // The value is saved through the layout's backup listener, and nothing is saved when that
      // listener is unset.
      SettingSyncCallback callback = this.layout.backupActionListener;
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
