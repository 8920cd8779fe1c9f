package com.teltario.playto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplayStatus;
import android.os.Looper;
import android.view.Display;

import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.export.Wfd;
import com.teltario.playto.host.ShadowWifiDisplayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** WfdManager as PlayToService creates it, against the stand-in for the system's Wi-Fi display service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiDisplayService.class)
public class WfdManagerTest {

    /**
     * Callback names in arrival order. The connect and disconnect tests compare the whole
     * sequence, so order matters.
     */
    private final List<String> events = new ArrayList<>();
    private WfdManager manager;

    private void start(String sinks) {
        ShadowWifiDisplayService.get().setSinks(sinks);
        manager = new WfdManager(RuntimeEnvironment.getApplication());
        manager.setListener(new WfdManager.WfdManagerCallback() {
            public void onDisplayAdded(Wfd activeWfd) { events.add("added " + activeWfd.getFriendlyDisplayName()); }
            public void onDisplayRemoved() { events.add("removed"); }
            public void onDisplayStatusChanged(String message) { events.add("status"); }
        });
    }

    /**
     * Runs main-looper tasks due within ms of fake time. idle(0) runs only what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Finds a target by its device name rather than its friendly name, so it still works after a
     * rename. Fails the test with an AssertionError when no listed target has that name.
     */
    private Wfd target(String name) {
        for (RemoteTarget t : manager.getWfdList()) {
            if (name.equals(t.getDeviceName())) {
                return (Wfd) t;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Formats each target as friendly name, a colon and its priority, so one list comparison
     * checks both order and state.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (RemoteTarget t : manager.getWfdList()) {
            names.add(t.getFriendlyDisplayName() + ":" + t.getPriority());
        }
        return names;
    }

    @Test
    public void scanListsSinksInOrderAndFeatureOffEmptiesTheList() {
        // As the assertions below show, flag a marks a sink available and r remembered. Zed and
        // Alpha are both available and connectable, and Zed leads because it is also remembered.
        // Busy is available only, and Old is remembered but unavailable, so it is last.
        start("Alpha/02:00:00:00:00:01/ac;Zed/02:00:00:00:00:02/acr;Old/02:00:00:00:00:03/r;Busy/02:00:00:00:00:04/a");
        manager.startScan();
        idle(0);
        // The scan yields a single status callback and no add or remove.
        assertEquals(Arrays.asList("status"), events);
        // available, then can connect, then remembered, then name
        assertEquals(Arrays.asList("Zed:0", "Alpha:0", "Busy:0", "Old:0"), names());
        Wfd busy = target("Busy");
        assertEquals("02:00:00:00:00:04", busy.getDeviceAddress());
        assertTrue(busy.isAvailable() && !busy.isPaired() && !busy.getIsRemembered());
        assertTrue(target("Old").getIsRemembered() && !target("Old").isAvailable());

        ShadowWifiDisplayService.get().setFeatureState(false);
        idle(0);
        assertEquals(WifiDisplayStatus.FEATURE_STATE_OFF, manager.getFeatureState());
        assertTrue(manager.getWfdList().isEmpty());
    }

    @Test
    public void connectIsActiveWhileConnectingThenConnectedOnTheWifiDisplay() {
        start(ShadowWifiDisplayService.DEFAULT_SINKS);
        manager.connect(target("Bedroom TV"));
        idle(0);
        Wfd connecting = manager.getActiveTarget();
        assertEquals("Bedroom TV", connecting.getDeviceName());
        // The connection state is carried in the target's priority field, which is why the
        // connecting target sorts ahead with priority 1.
        assertEquals(PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING, connecting.getPriority());
        assertNull(manager.getConnectedTarget());
        assertTrue(manager.hasActiveWfdTarget());
        assertEquals(Arrays.asList("Bedroom TV:1", "Living Room TV:0"), names());

        idle(ShadowWifiDisplayService.CONNECT_DELAY_MS);
        assertEquals(Arrays.asList("status", "added Bedroom TV", "status"), events);
        Wfd connected = manager.getConnectedTarget();
        assertEquals(PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED, connected.getPriority());
        // The connected target's display id must resolve to a real Wi-Fi-type display in
        // DisplayManager.
        Display display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .getDisplay(connected.getDisplayId());
        assertEquals(Display.TYPE_WIFI, display.getType());
        assertTrue(connected.getIsRemembered());
        // while connected, only the connected target is listed
        assertEquals(Arrays.asList("Bedroom TV:2"), names());
    }

    @Test
    public void disconnectClearsTheActiveTarget() {
        start(ShadowWifiDisplayService.DEFAULT_SINKS);
        manager.connect(target("Living Room TV"));
        idle(ShadowWifiDisplayService.CONNECT_DELAY_MS);
        events.clear();

        // Disconnecting fires removed before status and resets every listed priority to 0.
        manager.disconnect();
        idle(0);
        assertEquals(Arrays.asList("removed", "status"), events);
        assertNull(manager.getActiveTarget());
        assertFalse(manager.hasActiveWfdTarget());
        assertEquals(Arrays.asList("Living Room TV:0", "Bedroom TV:0"), names());
    }

    @Test
    public void renameShowsTheAliasAndForgettingTheActiveTargetRemovesItsDisplay() {
        start(ShadowWifiDisplayService.DEFAULT_SINKS);
        // Renaming changes only the friendly name shown: the target is still found by its original
        // device name below.
        manager.rename(target("Living Room TV"), "Den TV");
        idle(0);
        assertEquals(Arrays.asList("Den TV:0", "Bedroom TV:0"), names());

        manager.connect(target("Living Room TV"));
        idle(ShadowWifiDisplayService.CONNECT_DELAY_MS);
        events.clear();
        // Forgetting the connected target both removes its display and clears its remembered flag.
        // That drops it behind Bedroom TV in the list.
        manager.forget(manager.getActiveTarget());
        idle(0);
        assertEquals(Arrays.asList("removed", "status"), events);
        assertNull(manager.getActiveTarget());
        assertFalse(target("Living Room TV").getIsRemembered());
        // the alias goes with the remembered sink
        assertEquals(Arrays.asList("Bedroom TV:0", "Living Room TV:0"), names());
    }
}
