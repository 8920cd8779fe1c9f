/*
 * Runs PlayToService and its PlayTo dialog end to end against DlnaHost, with Host starting
 * services, following the activities they launch and answering permission prompts. A connect takes
 * three steps, checked in order: tapping a row, granting storage, then accepting the DLNA
 * permission screen. State is read from the toast, the foreground notification and the sticky
 * ACTION_PLAYTO_STATUS_CHANGED broadcast. The disconnect check clears toasts so the next check
 * sees only new ones. The later tests end a connection through the dialog's cancel, the confirm
 * alert, the disconnect intent, backgrounding, renderer loss and service death.
 */
package com.teltario.playto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.DLNA.DMC.DlnaHost;
import com.teltario.playto.export.Dmr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DLNA renderers from the PLAYTO intent as a user runs them: the real service and dialog against the DLNA service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayToDmrTest {
    /**
     * Host remembers started services, so every start within a test reaches the same PlayToService
     * instance.
     */
    private final Host host = new Host();
    /**
     * Set by each start; it stays null until the first one, which is how connect decides whether
     * DlnaHost still needs installing.
     */
    private PlayToService service;
    private Activity dialog;

    private PlayToService start(Intent intent) {
        // setPackage keeps the intent within this app so Host can resolve it through the package
        // manager.
        return service = host.startService(intent.setPackage(host.app.getPackageName()));
    }

    /** PLAYTO with the DLNA app installed over these renderers, then the dialog it opens. */
    private Activity open(String renderers) {
        DlnaHost.install(host.app, DlnaHost.parseRenderers(renderers));
        start(new Intent(PlayToConstantData.ACTION_START_PLAYTO));
        return dialog = host.followActivity();
    }

    /** The dialog's list: categories as "# title", targets as "title" or "title (summary)". */
    private List<String> rows() {
        // The dialog is a preference list, so categories and targets both come out of this adapter
        // as Preference items.
        ListAdapter adapter = ((ListView) dialog.findViewById(android.R.id.list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference row = (Preference) adapter.getItem(i);
            // A category titled T becomes "# T", and a target T with summary S becomes "T (S)".
            rows.add((row instanceof PreferenceCategory ? "# " : "") + row.getTitle() + (row.getSummary() == null ? "" : " (" + row.getSummary() + ")"));
        }
        return rows;
    }

    private void tap(String row) {
        ((ListView) dialog.findViewById(android.R.id.list)).performItemClick(null, rows().indexOf(row), 0);
        // Lets the click's handling run before the test goes on.
        host.idle(Duration.ZERO);
    }

    /** Taps the renderer in a new PLAYTO dialog; the user grants storage when asked and answers the DLNA permission screen OK. */
    private void connect(String name) {
        // Only the first connect of a test installs the DLNA app; later ones reuse the running
        // service and the current renderers, so a renderer removed earlier stays removed.
        if (service == null)
            DlnaHost.install(host.app, DlnaHost.parseRenderers(DlnaHost.DEFAULT_RENDERERS));
        start(new Intent(PlayToConstantData.ACTION_START_PLAYTO));
        dialog = host.followActivity();
        tap(name);
        // Storage is asked for only while it is not granted; Host.answerPermissions grants it for
        // good, so a second connect in the same test skips this step.
        if (shadowOf(dialog).getLastRequestedPermission() != null)
            host.answerPermissions(dialog, true);
        // Accepts the DLNA permission screen, the last step before the service connects.
        DlnaHost.answerPermission(dialog, true);
        host.idle(Duration.ZERO);
    }

    private Bundle status() {
        // Registering a null receiver returns the last sticky status broadcast, so this reads the
        // current state without waiting; getExtras throws if no status was ever sent.
        return host.app.registerReceiver(null, new IntentFilter(PlayToConstantData.ACTION_PLAYTO_STATUS_CHANGED)).getExtras();
    }

    private void assertConnected(String name) {
        assertEquals(name, service.selectedTarget.getDeviceName());
        assertEquals(host.app.getString(R.string.play_to_is_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(host.app.getString(R.string.play_to_notification_connected_message, name),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        // A connected renderer is expected to report status 2 and type 2 together with the tapped
        // name.
        assertEquals(Arrays.asList(2, 2, name), Arrays.asList(status().getInt(PlayToConstantData.KEY_ACTIVE_TARGET_STATUS),
                status().getInt(PlayToConstantData.KEY_ACTIVE_TARGET_TYPE), status().getString(PlayToConstantData.KEY_ACTIVE_TARGET_FRIENDLY_NAME)));
    }

    private void assertDisconnected() {
        assertNull(service.selectedTarget);
        assertEquals(host.app.getString(R.string.play_to_is_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // The -1 default tells a missing status key apart from a real status of 0.
        assertEquals(0, status().getInt(PlayToConstantData.KEY_ACTIVE_TARGET_STATUS, -1));
        assertFalse(status().containsKey(PlayToConstantData.KEY_ACTIVE_TARGET_TYPE));
        // Clearing toasts keeps a later connect or disconnect check from passing on this toast.
        ShadowToast.reset();
    }

    @Test
    public void discoverListsTheRenderersButNotTheDonglesAndRefreshFindsANewOne() {
        open("Living Room TV,ASUS:DMR ,Kitchen Speaker");
        // The "ASUS:DMR " entry is left out, and the rest follow the category row in name order.
        assertEquals(Arrays.asList("# " + host.app.getString(R.string.dmr_targets_category), "Kitchen Speaker", "Living Room TV"), rows());

        DlnaHost.addRenderer("Bedroom Speaker", "uuid-9");
        // Refresh picks up the renderer added after the dialog opened; by name it lands first.
        dialog.findViewById(R.id.refreshImage).performClick();
        host.idle(Duration.ZERO);
        assertEquals(Arrays.asList("Bedroom Speaker", "Kitchen Speaker", "Living Room TV"), rows().subList(1, 4));
    }

    @Test
    public void tappingARendererAsksForStorageThenTheDlnaPermissionThenConnects() {
        open("Living Room TV,Kitchen Speaker");
        tap("Living Room TV");
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(dialog).getLastRequestedPermission().requestedPermissions[0]);
        // Storage comes first: the DLNA permission screen must not start before that prompt is
        // answered.
        assertNotEquals(DlnaHost.PERMISSION_ACTION, shadowOf(dialog).peekNextStartedActivityForResult().intent.getAction());

        host.answerPermissions(dialog, true);
        assertEquals(DlnaHost.PERMISSION_ACTION, shadowOf(dialog).peekNextStartedActivityForResult().intent.getAction());
        // Granting storage alone does not connect.
        assertNull(service.selectedTarget);

        DlnaHost.answerPermission(dialog, true);
        host.idle(Duration.ZERO);
        assertConnected("Living Room TV");
        // A successful connect closes the dialog and opens a multitask session.
        assertTrue(dialog.isFinishing());
        assertNotNull(service.multitaskSession);
    }

    @Test
    public void aDeniedPermissionShowsTheNoticeAndDoesNotConnect() {
        open("Living Room TV,Kitchen Speaker");
        tap("Kitchen Speaker");
        host.answerPermissions(dialog, false);
        // Refusing storage shows the presentation-mode notice and stops short of the DLNA
        // permission screen.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(host.app.getString(R.string.presentation_mode_dialog_title), shadowOf(notice).getTitle());
        assertNotEquals(DlnaHost.PERMISSION_ACTION, shadowOf(dialog).peekNextStartedActivityForResult().intent.getAction());

        // Storage granted, the DLNA permission screen refused
        tap("Kitchen Speaker");
        host.answerPermissions(dialog, true);
        DlnaHost.answerPermission(dialog, false);
        host.idle(Duration.ZERO);
        assertNull(service.selectedTarget);
        // A refused DLNA screen leaves the dialog open for another choice, with the status still
        // 0.
        assertFalse(dialog.isFinishing());
        assertEquals(0, status().getInt(PlayToConstantData.KEY_ACTIVE_TARGET_STATUS, -1));
    }

    @Test
    public void statusNamesTheConnectedRendererAndAnotherConnectIsIgnored() throws RemoteException {
        connect("Living Room TV");
        List<Message> replies = new ArrayList<>();
        // Command 8 asks for the status; the service answers through replyTo.
        Message command = Message.obtain(null, 8);
        // The reply is copied because the looper recycles the Message once the handler returns.
        command.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> replies.add(Message.obtain(reply))));
        new Messenger(service.onBind(new Intent(PlayToConstantData.ACTION_START_PLAYTO_SERVICE))).send(command);
        host.idle(Duration.ZERO);
        Bundle reply = replies.get(0).getData();
        // 105 is the status reply, carrying the same fields as the broadcast.
        assertEquals(105, replies.get(0).what);
        assertEquals(Arrays.asList(2, 2, "Living Room TV"), Arrays.asList(reply.getInt(PlayToConstantData.KEY_ACTIVE_TARGET_STATUS),
                reply.getInt(PlayToConstantData.KEY_ACTIVE_TARGET_TYPE), reply.getString(PlayToConstantData.KEY_ACTIVE_TARGET_FRIENDLY_NAME)));

        // Living Room TV is connected and first in the list, so index 1 is Kitchen Speaker.
        Dmr kitchen = (Dmr) service.playToStub.getAvailableTargets().get(1);
        assertEquals("Kitchen Speaker", kitchen.getDeviceName());
        // Selecting another target through the AIDL stub while connected leaves the connection
        // unchanged.
        service.playToStub.selectTarget(kitchen);
        assertConnected("Living Room TV");
    }

    @Test
    public void theDialogOpenedWhileConnectedShowsItAndCancelDisconnectsAndSearchesAgain() {
        connect("Living Room TV");
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context.
        host.app.startActivity(new Intent(PlayToConstantData.ACTION_START_PLAYTO_DIALOG).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        dialog = host.followActivity();
        // Opened while connected, the dialog shows a message naming the current target.
        assertEquals(host.app.getString(R.string.play_to_notification_connecting_message, "Living Room TV"),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        // Cancel disconnects here, and the dialog stays open, listing the renderers found again.
        dialog.findViewById(R.id.button_cancel).performClick();
        host.idle(Duration.ZERO);
        assertDisconnected();
        assertFalse(dialog.isFinishing());
        assertEquals(Arrays.asList("Kitchen Speaker", "Living Room TV"), rows().subList(1, 3));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the click handling queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playToWhileConnectedAsksOkKeepsAndDisconnectDrops() {
        connect("Kitchen Speaker");
        // A second PLAYTO while connected asks through an alert first instead of opening the list.
        start(new Intent(PlayToConstantData.ACTION_START_PLAYTO));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.play_to_connection_established_dialog_title), shadowOf(ask).getTitle());
        // OK keeps the connection.
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertFalse(ask.isShowing());
        assertConnected("Kitchen Speaker");

        // PLAYTO_SETTINGS asks again with a fresh alert, and its negative button disconnects.
        start(new Intent(PlayToConstantData.ACTION_START_PLAYTO_SETTINGS));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, again);
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertDisconnected();
    }

    @Test
    public void theDisconnectIntentSwitchingToBackgroundTheRendererVanishingAndTheServiceDyingEachDisconnect() {
        connect("Living Room TV");
        start(new Intent(PlayToConstantData.ACTION_DISCONNECT_FROM_PLAYTO));
        assertDisconnected();

        connect("Living Room TV");
        // The background-switch command disconnects as well.
        start(new Intent(PlayToConstantData.ACTION_START_PLAYTO_SERVICE)
                .putExtra(PlayToConstantData.KEY_PLAYTO_COMMAND, PlayToConstantData.PLAYTO_EXTRA_COMMAND_USER_SWITCH_BACKGROUND));
        assertDisconnected();

        connect("Kitchen Speaker");
        // The connected renderer vanishing from discovery disconnects it.
        DlnaHost.removeRenderer("uuid-kitchen-speaker");
        host.idle(Duration.ZERO);
        assertDisconnected();

        connect("Living Room TV");
        DlnaHost.killService();
        host.idle(Duration.ZERO);
        assertDisconnected();
        // After the service dies the target is gone, but the controller has already rebound.
        assertTrue(service.dmrController.isConnected());
    }
}
