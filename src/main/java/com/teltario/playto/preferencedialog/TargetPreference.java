/*
 * Shows one remote target as a preference row whose details icon, when the owner's startMode is 2,
 * opens the owner's options for that target. Binding wires the icon's click listener and dims the
 * icon for an inactive target. A click on an inactive target shows a toast instead of the options.
 */
package com.teltario.playto.preferencedialog;

import android.content.Context;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltario.playto.R;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.export.Wfd;

final class TargetPreference extends Preference implements View.OnClickListener {
   private PlayToPreferenceFragment owner;
   private final RemoteTarget target;

   TargetPreference(PlayToPreferenceFragment owner, Context context, RemoteTarget target) {
      super(context, null);
      this.owner = owner;
      this.target = target;
      // Only a Wfd target with no route info, in mode 2, gets the settings widget layout; other
      // rows may lack a deviceDetails view, which the bind step checks for.
      if(owner.startMode == 2 && target instanceof Wfd && ((Wfd)target).getRouteInfo() == null) {
         this.setWidgetLayoutResource(R.layout.preference_widget_settings);
      }

   }

   public RemoteTarget getTarget() {
      return this.target;
   }

   @Override
   protected void onBindView(View view) {
      super.onBindView(view);
      if(this.owner.startMode == 2) {
         view.findViewById(android.R.id.title);
         view.findViewById(android.R.id.summary);
         ImageView details = (ImageView)view.findViewById(R.id.deviceDetails);
         if(details != null) {
            details.setClickable(true);
            details.setOnClickListener(this);
            if(this.target != null && !this.target.isActive()) {
               // Dim the details icon with the theme's disabled alpha.
               TypedValue value = new TypedValue();
               this.getContext().getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
               // For example, a disabledAlpha of 0.5 gives (int)(0.5 * 255) = 127.
               details.setImageAlpha((int)(value.getFloat() * 255.0F));
            } else {
               // Sets full opacity explicitly, so an icon dimmed on an earlier bind does not stay
               // dimmed.
               details.setImageAlpha(255);
            }
         }
      }

   }

   @Override
   public void onClick(View view) {
      // Inactive targets can't be edited, so they get a long toast rather than the options.
      if(!this.target.isActive()) {
         Toast.makeText(this.owner.mContext, R.string.cannot_edit_device_toast, Toast.LENGTH_LONG).show();
      } else {
         this.owner.showTargetOptions(this.target);
      }
   }
}
