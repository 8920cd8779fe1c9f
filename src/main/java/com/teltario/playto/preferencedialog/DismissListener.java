package com.teltario.playto.preferencedialog;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener {
   private PlayToPreferenceFragment owner;

   DismissListener(PlayToPreferenceFragment owner) {
      this.owner = owner;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      // Clears the owner's option dialog once it goes away, however it was dismissed.
      this.owner.targetOptionDialog = null;
   }
}
