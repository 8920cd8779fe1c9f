/*
 * Checks how PlayToService follows a Wi-Fi display connection that the system makes and drops
 * through ShadowWifiDisplayService. A connect takes CONNECT_DELAY_MS of main-looper time, so
 * connect idles exactly that long before anything is asserted. Each way of disconnecting must
 * clear the selection, the active display, the foreground notification and the sticky status.
 */
package com.teltario.playto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;

import com.teltario.playto.host.ShadowWifiDisplayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** PlayToService with a Wi-Fi display sink that the system connects, against the Wi-Fi display stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiDisplayService.class)
public class PlayToServiceWfdTest {
    /**
     * Address of the sink that the display service names Living Room TV.
     */
    private static final String LIVING_ROOM_TV = "02:00:5e:10:00:01";
    private final Host host = new Host();
    private final DisplayManager displays = host.app.getSystemService(DisplayManager.class);

    private PlayToService start(String action) {
        return host.startService(new Intent(action).setPackage(host.app.getPackageName()));
    }

    private void connect() {
        displays.connectWifiDisplay(LIVING_ROOM_TV);
        // Lets the connect delay pass so the display is connected, not just connecting, on return.
        host.idle(Duration.ofMillis(ShadowWifiDisplayService.CONNECT_DELAY_MS));
    }

    private void assertDisconnected(PlayToService service) {
        assertNull(service.selectedTarget);
        assertNull(displays.getWifiDisplayStatus().getActiveDisplay());
        // notificationText gives null once the service has left the foreground.
        assertNull(Host.notificationText(service));
        Intent status = host.app.registerReceiver(null, new IntentFilter(PlayToConstantData.ACTION_PLAYTO_STATUS_CHANGED));
        assertEquals(0, status.getIntExtra(PlayToConstantData.KEY_ACTIVE_TARGET_STATUS, -1));
    }

    @Test
    public void theDisconnectDialogOrIntentDisconnectsTheSinkAndItsDisplaysRemovalClearsTheSelection() {
        // The running service selects the sink that the system connects.
        PlayToService service = start(PlayToConstantData.ACTION_START_PLAYTO_SERVICE);
        connect();
        assertEquals("Living Room TV", service.selectedTarget.getDeviceName());
        // PLAYTO while a sink is connected shows the Wi-Fi display form of the confirm alert; its
        // negative button disconnects.
        start(PlayToConstantData.ACTION_START_PLAYTO);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.play_to_connection_established_dialog_title_wfd), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(Duration.ZERO);
        assertDisconnected(service);

        connect();
        start(PlayToConstantData.ACTION_DISCONNECT_FROM_PLAYTO);
        assertDisconnected(service);

        // the system drops the sink
        connect();
        // The system dropping the sink removes its display and clears the selection.
        displays.disconnectWifiDisplay();
        host.idle(Duration.ZERO);
        assertDisconnected(service);
    }

    @Test
    public void aServiceCreatedWhileConnectingOnlyShowsItAndWhileConnectedSelectsTheSink() {
        displays.connectWifiDisplay(LIVING_ROOM_TV);
        // Idling for zero time starts the connect but stays short of the delay, so the display is
        // still connecting.
        host.idle(Duration.ZERO);
        PlayToService connecting = Robolectric.buildService(PlayToService.class).create().get();
        // A service created mid-connect shows the progress in its notification but selects
        // nothing.
        assertEquals("Connecting to Living Room TV", Host.notificationText(connecting));
        assertNull(connecting.selectedTarget);

        host.idle(Duration.ofMillis(ShadowWifiDisplayService.CONNECT_DELAY_MS));
        // A service created after the delay takes the connected sink as its target.
        PlayToService connected = Robolectric.buildService(PlayToService.class).create().get();
        assertEquals("Living Room TV", connected.selectedTarget.getDeviceName());
        assertEquals("Connected to Living Room TV", Host.notificationText(connected));
    }
}
