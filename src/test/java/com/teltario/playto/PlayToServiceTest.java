/*
 * Covers PlayToService's own lifecycle: the prompt it shows when Wi-Fi is off, the Messenger
 * commands a client sends through onBind, and when the service stops itself. Replies from the
 * service land on the main looper in client, which copies each one into replies. send returns the
 * newest reply, so each command must be answered during the idle that follows it. When only
 * binding matters, the service is built directly with Robolectric rather than through Host.
 */
package com.teltario.playto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.WindowManager;

import com.teltario.playto.export.PlayToServiceStub;
import com.teltario.playto.export.RemoteTargetListenerStub;
import com.teltario.playto.preferencedialog.PlayToDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** PlayToService as the system starts and binds it, and as a client app speaks to it. */
@RunWith(RobolectricTestRunner.class)
public class PlayToServiceTest {
    private final Host host = new Host();
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Message.obtain copies the reply because the looper recycles the original after
            // handleMessage.
            replies.add(Message.obtain(message));
        }
    });

    private PlayToService startPlayTo() {
        return host.startService(new Intent(PlayToConstantData.ACTION_START_PLAYTO).setPackage(host.app.getPackageName()));
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        host.idle(Duration.ZERO);
    }

    @Test
    public void wifiOffYesTurnsWifiOnAndOpensThePlayToDialog() {
        host.setWifiEnabled(false);
        startPlayTo();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.turn_on_wifi_dialog_title), shadowOf(dialog).getTitle());
        // The prompt is raised from a service with no activity window, so it uses the system alert
        // window type.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, dialog.getWindow().getAttributes().type);

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(host.app.getSystemService(WifiManager.class).isWifiEnabled());
        // Yes turns Wi-Fi on, closes the prompt and starts the PlayTo dialog activity.
        assertTrue(host.followActivity() instanceof PlayToDialog);
    }

    @Test
    public void wifiOffNoOrCancelClosesTheSingleWifiDialogAndTheIdleServiceStops() {
        host.setWifiEnabled(false);
        startPlayTo();
        // Two requests while Wi-Fi is off still show a single prompt, and the service keeps
        // running while the prompt is up.
        PlayToService service = startPlayTo();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(service).isStoppedBySelf());

        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // No closes the prompt, stops the idle service and leaves Wi-Fi off with nothing launched.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(host.app.getSystemService(WifiManager.class).isWifiEnabled());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // once closed, the next request asks again; cancelling closes that one too
        startPlayTo();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        // cancel takes the dialog's cancel path instead of a button and closes it all the same.
        again.cancel();
        host.idle(Duration.ZERO);
        assertFalse(again.isShowing());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    private Messenger bind(ServiceController<PlayToService> service) {
        // Binding with ACTION_START_PLAYTO_SERVICE yields the Messenger binder that accepts
        // numbered commands.
        return new Messenger(service.get().onBind(new Intent(PlayToConstantData.ACTION_START_PLAYTO_SERVICE)));
    }

    private Message send(Messenger service, int command) throws RemoteException {
        Message message = Message.obtain(null, command);
        message.replyTo = client;
        service.send(message);
        host.idle(Duration.ZERO);
        // Returns the latest reply; if the service answered nothing, replies is empty and get(-1)
        // throws.
        return replies.get(replies.size() - 1);
    }

    @Test
    public void statusCommandGetsReply105AndTheUnboundIdleServiceStops() throws RemoteException {
        ServiceController<PlayToService> service = Robolectric.buildService(PlayToService.class).create();
        // Command 8 asks for the status.
        Message reply = send(bind(service), 8);
        assertEquals(105, reply.what);
        // With nothing connected the status is 0, present since the -1 default is not returned,
        // and no target type is sent.
        assertEquals(0, reply.getData().getInt(PlayToConstantData.KEY_ACTIVE_TARGET_STATUS, -1));
        assertFalse(reply.getData().containsKey(PlayToConstantData.KEY_ACTIVE_TARGET_TYPE));

        service.unbind();
        // Unbinding the only client of an idle service makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aRegisteredListenerKeepsTheUnboundServiceRunning() throws RemoteException {
        ServiceController<PlayToService> service = Robolectric.buildService(PlayToService.class).create();
        // Command 3 is answered with 101, carrying the PlayTo AIDL binder under KEY_AIDL_BINDER.
        Message reply = send(bind(service), 3);
        assertEquals(101, reply.what);
        com.teltario.playto.export.PlayToService playTo = PlayToServiceStub.asInterface(reply.getData().getBinder(PlayToConstantData.KEY_AIDL_BINDER));
        RemoteTargetListenerStub listener = new RemoteTargetListenerStub() {
            public void onConnected() {
            }

            public void onMessage(String message) {
            }
        };
        playTo.addListener(listener);
        service.unbind();
        // A registered listener keeps the service alive after the unbind.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        playTo.removeListener(listener);
        service.unbind();
        // Once the listener is removed, the next unbind stops the service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
