/*
 * Drives the Wfd side of the PlayTo dialog end to end. Each test starts PlayToService with an
 * action, follows the activity it opens, and reads the preference fragment's list as formatted
 * strings. Taps, detail-button clicks and rename answers go through real views, and after each one
 * host.idle runs with a zero duration so posted work completes. Timed behaviour, the connect delay
 * and the 20 s close, is checked by idling by exact amounts.
 */
package com.teltario.playto.preferencedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplayStatus;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.teltario.DLNA.DMC.DlnaHost;
import com.teltario.playto.Host;
import com.teltario.playto.PlayToConstantData;
import com.teltario.playto.R;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.host.ShadowWifiDisplayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Wfd jobs of the PlayTo dialog, through PlayToService and WfdManager against the Wi-Fi display stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiDisplayService.class)
public class PlayToDialogWfdTest {
    private final Host host = new Host();
    /**
     * Kept from the latest open so a test can read the service's notification text.
     */
    private Service service;

    private Activity open(String serviceAction) {
        service = host.startService(new Intent(serviceAction).setPackage(host.app.getPackageName()));
        return host.followActivity();
    }

    private static PlayToPreferenceFragment fragment(Activity dialog) {
        return (PlayToPreferenceFragment) dialog.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The rows of the list: category titles in brackets, then target titles with their summaries. */
    private static List<String> rows(Activity dialog) {
        List<String> rows = new ArrayList<>();
        // The root adapter flattens the screen, with categories as rows of their own, so an index
        // here is also a list position.
        ListAdapter adapter = fragment(dialog).getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            // A row with no summary is its bare title, so a plain title matches it in position.
            rows.add(p instanceof PreferenceCategory ? "[" + p.getTitle() + "]"
                    : p.getTitle() + (p.getSummary() == null ? "" : " (" + p.getSummary() + ")"));
        }
        return rows;
    }

    /**
     * Matching is exact against the formatted row, so a target that has a summary must be named
     * with it, as "Title (summary)". When nothing matches, the AssertionError lists every row.
     */
    private static int position(Activity dialog, String title) {
        List<String> rows = rows(dialog);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).equals(title))
                return i;
        throw new AssertionError(title + " not in " + rows);
    }

    private void tap(Activity dialog, String title) {
        // The click passes a null view and row id 0; only the position from rows decides which
        // preference is hit.
        fragment(dialog).getListView().performItemClick(null, position(dialog, title), 0);
        host.idle(Duration.ZERO);
    }

    private static RemoteTarget target(Activity dialog, String title) {
        // The cast fails if the title names a category row, since only target rows are
        // TargetPreference.
        return ((TargetPreference) fragment(dialog).getPreferenceScreen().getRootAdapter().getItem(position(dialog, title))).getTarget();
    }

    private void details(Activity dialog, String title) {
        ListAdapter adapter = fragment(dialog).getPreferenceScreen().getRootAdapter();
        // getView builds a fresh row view that is never attached to the list, and its details
        // button is clicked there.
        adapter.getView(position(dialog, title), null, fragment(dialog).getListView()).findViewById(R.id.deviceDetails).performClick();
        host.idle(Duration.ZERO);
    }

    private static String text(Activity dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheSinksThatCanConnectInOrderAndNoneWithTheFeatureOff() throws Exception {
        // Four sinks are set, but only Zed and Alpha are expected, in that order, under the Wfd
        // category. Old and Busy are left out.
        ShadowWifiDisplayService.get().setSinks("Alpha/02:00:00:00:00:01/ac;Zed/02:00:00:00:00:02/acr;Old/02:00:00:00:00:03/r;Busy/02:00:00:00:00:04/a");
        Activity dialog = open(PlayToConstantData.ACTION_START_PLAYTO);
        assertEquals(Arrays.asList("[" + dialog.getString(R.string.wfd_targets_category) + "]", "Zed", "Alpha"), rows(dialog));
        assertEquals(WifiDisplayStatus.FEATURE_STATE_ON, fragment(dialog).getFeatureState());

        // Turning the feature off is only seen after idling. The list then empties and the
        // no-device message shows.
        ShadowWifiDisplayService.get().setFeatureState(false);
        host.idle(Duration.ZERO);
        assertEquals(WifiDisplayStatus.FEATURE_STATE_OFF, fragment(dialog).getFeatureState());
        assertTrue(rows(dialog).isEmpty());
        assertEquals(dialog.getString(R.string.no_available_device_found_message), text(dialog, R.id.message));
    }

    @Test
    public void tappingASinkConnectsItDropsTheDlnaBindingAndClosesTheDialog() throws Exception {
        // With a DLNA renderer installed, the dialog holds two bindings, its own and the DLNA one.
        // No sinks are set here, so Bedroom TV is one the display service already lists.
        DlnaHost.install(host.app, DlnaHost.parseRenderers("Kitchen Speaker"));
        Activity dialog = open(PlayToConstantData.ACTION_START_PLAYTO);
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        tap(dialog, "Bedroom TV");
        // Before the connect delay passes, both the dialog and the notification say connecting,
        // and the dialog stays open.
        assertEquals(dialog.getString(R.string.play_to_notification_connecting_message, "Bedroom TV"), text(dialog, R.id.message));
        assertEquals("Connecting to Bedroom TV", Host.notificationText(service));
        assertFalse(dialog.isFinishing());

        host.idle(Duration.ofMillis(ShadowWifiDisplayService.CONNECT_DELAY_MS));
        assertEquals("Connected to Bedroom TV", Host.notificationText(service));
        RemoteTarget selected = fragment(dialog).remoteController.getActiveTarget();
        assertEquals("Bedroom TV", selected.getDeviceName());
        // A null receiver makes registerReceiver return the last sticky broadcast for the action.
        // Here it carries type 1 and status 2; the 0 defaults would show a missing extra.
        Intent status = host.app.registerReceiver(null, new IntentFilter(PlayToConstantData.ACTION_PLAYTO_STATUS_CHANGED));
        assertEquals(1, status.getIntExtra(PlayToConstantData.KEY_ACTIVE_TARGET_TYPE, 0));
        assertEquals(2, status.getIntExtra(PlayToConstantData.KEY_ACTIVE_TARGET_STATUS, 0));
        // the DLNA binding is dropped; the dialog's own binding stays
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aSinkThatStaysConnectingClosesTheDialogAfter20Seconds() {
        ShadowWifiDisplayService.get().setSinks("Slow TV/02:00:00:00:00:05/acs");
        Activity dialog = open(PlayToConstantData.ACTION_START_PLAYTO);
        tap(dialog, "Slow TV");
        // The cancel button is hidden while the sink is connecting.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_cancel).getVisibility());
        // The close comes at 20 s from the tap on the Robolectric clock: 19 s leaves the dialog
        // open, and one more second finishes it.
        host.idle(Duration.ofSeconds(19));
        assertFalse(dialog.isFinishing());
        host.idle(Duration.ofSeconds(1));
        assertTrue(dialog.isFinishing());
    }

    private void rename(String name) {
        // The latest alert dialog is the rename dialog the last details click opened.
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.name)).setText(name);
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(Duration.ZERO);
    }

    @Test
    public void settingsRenamesARememberedSinkRefusesOneThatIsNotAndForgets() throws Exception {
        Activity dialog = open(PlayToConstantData.ACTION_START_PLAYTO_SETTINGS);
        // In settings mode, details on a sink opens the rename dialog with the current name filled
        // in.
        details(dialog, "Living Room TV");
        assertEquals("Living Room TV", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.name)).getText().toString());
        rename("Den TV");
        // The renamed sink keeps its first place in the list.
        assertEquals(Arrays.asList("[" + dialog.getString(R.string.wfd_targets_category) + "]", "Den TV", "Bedroom TV"), rows(dialog));
        // an empty name renames it to its device name
        details(dialog, "Den TV");
        // A name of only a space counts as empty. The alias falls back to the device name, both on
        // the first display in the DisplayManager status and in the list row.
        rename(" ");
        assertEquals("Living Room TV", host.app.getSystemService(DisplayManager.class).getWifiDisplayStatus().getDisplays()[0].getDeviceAlias());
        assertEquals("Living Room TV", rows(dialog).get(1));

        // assertSame shows that details on Bedroom TV opens no new dialog; only the refusal toast
        // appears.
        AlertDialog renameDialog = ShadowAlertDialog.getLatestAlertDialog();
        details(dialog, "Bedroom TV");
        assertEquals(dialog.getString(R.string.cannot_edit_device_toast), ShadowToast.getTextOfLatestToast());
        assertSame(renameDialog, ShadowAlertDialog.getLatestAlertDialog());

        // After Living Room TV is deselected, its details are refused too. The toast is reset
        // first, so the assertion sees a new toast and not the earlier one.
        fragment(dialog).remoteController.deselectTarget(target(dialog, "Living Room TV"));
        host.idle(Duration.ZERO);
        ShadowToast.reset();
        details(dialog, "Living Room TV");
        assertEquals(dialog.getString(R.string.cannot_edit_device_toast), ShadowToast.getTextOfLatestToast());
    }
}
