/*
 * Opens the PlayTo dialog by starting PlayToService with an action and following the activity it
 * launches. It then checks the search states, the refresh and cancel buttons, and which start mode
 * each action gives the preference fragment.
 */
package com.teltario.playto.preferencedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.teltario.playto.Host;
import com.teltario.playto.PlayToConstantData;
import com.teltario.playto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The PlayTo dialog as PlayToService opens it, with Wi-Fi on and no target around. */
@RunWith(RobolectricTestRunner.class)
public class PlayToDialogTest {
    private final Host host = new Host();

    /**
     * The intent is made explicit with the app's own package so the service start resolves to
     * PlayToService; the activity returned is the one that start launched.
     */
    private Activity open(String serviceAction) {
        host.startService(new Intent(serviceAction).setPackage(host.app.getPackageName()));
        return host.followActivity();
    }

    private static String text(Activity dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void searchesThenFindsNothingRefreshSearchesAgainAndCancelCloses() {
        Activity dialog = open(PlayToConstantData.ACTION_START_PLAYTO);
        View refresh = dialog.findViewById(R.id.refreshImage);
        // Exactly one service connection is bound once the dialog is up.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        assertEquals(dialog.getString(R.string.select_device_title), text(dialog, android.R.id.title));
        assertEquals(dialog.getString(R.string.searching_device_message), text(dialog, R.id.message));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, refresh.getVisibility());

        // Ten seconds on the clock are enough for the search to end empty: the message changes and
        // the progress bar goes from visible to gone.
        host.idle(Duration.ofSeconds(10));
        assertEquals(dialog.getString(R.string.no_available_device_found_message), text(dialog, R.id.message));
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());

        // Refresh restarts the search, so the searching message comes back.
        refresh.performClick();
        assertEquals(dialog.getString(R.string.searching_device_message), text(dialog, R.id.message));

        dialog.findViewById(R.id.button_cancel).performClick();
        assertTrue(dialog.isFinishing());
    }

    private static PlayToPreferenceFragment fragment(Activity dialog) {
        // The fragment sits in android.R.id.content, so it fills the activity's content view.
        return (PlayToPreferenceFragment) dialog.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void theSettingsActionOpensTheDialogInSettingsMode() {
        Activity settings = open(PlayToConstantData.ACTION_START_PLAYTO_SETTINGS);
        assertEquals(PlayToConstantData.ACTION_START_PLAYTO_DIALOG_SETTINGS, settings.getIntent().getAction());
        // Each open starts the service again. The settings action yields a dialog intent with the
        // settings dialog action and startMode 2, while the plain action yields 1.
        assertEquals(2, fragment(settings).startMode);
        assertEquals(1, fragment(open(PlayToConstantData.ACTION_START_PLAYTO)).startMode);
    }
}
