/*
 * Activity that hosts PlayToPreferenceFragment under a custom title layout and forwards
 * runtime-permission results to it.
 */
package com.teltario.playto.preferencedialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.teltario.playto.R;

public class PlayToDialog extends Activity {
    private PlayToPreferenceFragment preferenceFragment = null;

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations suppresses the closing transition, so the dialog
        // disappears without animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom-title feature has to be requested before setContentView. setFeatureInt then
        // installs the title layout in the window where the fragment later looks up its title,
        // refresh and progress views.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.playto_dialog);
        preferenceFragment = new PlayToPreferenceFragment();
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.playto_dialog_title);
        getFragmentManager().beginTransaction().replace(android.R.id.content, preferenceFragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the grant results reach the fragment; the request code and permission names are not
        // passed on.
        preferenceFragment.handlePermissionResult(grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
