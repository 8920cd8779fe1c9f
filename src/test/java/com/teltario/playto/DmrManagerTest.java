/*
 * Drives DmrManager through DlnaHost the way PlayToService does: install the DLNA app with a
 * renderer list, bind, and let the main looper deliver the connection and list callbacks. Each
 * callback writes a short string into events, so a test can assert the exact order of connect,
 * list, select, disconnect and service-death notifications. The rows helper flattens the manager's
 * renderer list to "name=uuid priority", which lets one assertion cover both order and priority.
 */
package com.teltario.playto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.teltario.DLNA.DMC.DlnaHost;
import com.teltario.DLNA.DMC.IDMCService;
import com.teltario.playto.export.Dmr;
import com.teltario.playto.export.RemoteTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DmrManager as PlayToService drives it, against the DLNA service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DmrManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /** Installs the DLNA app with these renderers and binds a DmrManager as PlayToService does. */
    public static DmrManager boundManager(String renderers, DmrManagerCallback callback) {
        // Renderers come as comma-separated "name=uuid" entries; installing before the bind means
        // the first list the manager receives already holds them.
        DlnaHost.install(RuntimeEnvironment.getApplication(), DlnaHost.parseRenderers(renderers));
        DmrManager manager = new DmrManager(RuntimeEnvironment.getApplication());
        // The callback goes in before bindDlnaService so the "connected" event and the first list
        // update are recorded.
        manager.setCallback(callback);
        manager.bindDlnaService();
        // Runs the queued bind and the service's callbacks, so the manager is connected and holds
        // its first list when returned.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private final DmrManagerCallback callback = new DmrManagerCallback() {
        public void onDmrChanged(Dmr dmr) { events.add("changed " + (dmr == null ? null : dmr.getDeviceName())); }
        public void onDisplayRemoved() { events.add("removed"); }
        public void onStatusMessage(String message) { events.add(message); }
        public void onServiceConnected() { events.add("connected"); }
        public void onServiceDisconnected() { events.add("disconnected"); }
    };

    private static List<String> rows(DmrManager manager) {
        List<String> rows = new ArrayList<>();
        // getDmrList yields plain Objects, hence the cast; the order is the manager's own, which
        // the tests assert.
        for (Object o : manager.getDmrList()) {
            Dmr dmr = (Dmr) o;
            rows.add(dmr.getDeviceName() + "=" + dmr.getDmrUuid() + " " + dmr.getPriority());
        }
        return rows;
    }

    /**
     * Returns the first renderer whose name matches exactly, or null when none does.
     */
    private static Dmr find(DmrManager manager, String name) {
        for (Object o : manager.getDmrList())
            if (((RemoteTarget) o).getDeviceName().equals(name))
                return (Dmr) o;
        return null;
    }

    @Test
    public void discoveryListsRenderersWithoutTheDonglesAndConnectPutsTheTargetFirst() {
        DmrManager manager = boundManager("Living Room TV=u1,ASUS:DMR =u2,AB_1.2.3_4.5.6_1234_x=u3,"
                + "Kitchen Speaker=u4,AB_1.2.3_4.5.6_123_x=u5", callback);

        assertEquals(Arrays.asList("connected", "DMR LIST HAS BEEN UPDATE"), events);
        assertTrue(manager.isConnected());
        // The ASUS entry and AB_1.2.3_4.5.6_1234_x are left out while AB_1.2.3_4.5.6_123_x stays;
        // the rest are sorted by name, each at priority 0.
        assertEquals(Arrays.asList("AB_1.2.3_4.5.6_123_x=u5 0", "Kitchen Speaker=u4 0", "Living Room TV=u1 0"), rows(manager));

        manager.setSelectedDmr(find(manager, "Living Room TV"));
        assertEquals("changed Living Room TV", events.get(2));
        // Selecting raises Living Room TV to priority 2 and moves it ahead; the others keep their
        // name order at 0.
        assertEquals(Arrays.asList("Living Room TV=u1 2", "AB_1.2.3_4.5.6_123_x=u5 0", "Kitchen Speaker=u4 0"), rows(manager));
        assertEquals("u1", manager.getActiveDmr().getDmrUuid());

        // A repeated disconnect stays quiet.
        manager.disconnect();
        manager.disconnect();
        // Only one "removed" and one "DISCONNECT FROM DMR" follow the selection, so the second
        // disconnect adds nothing.
        assertEquals(Arrays.asList("removed", "DISCONNECT FROM DMR"), events.subList(3, events.size()));
        assertNull(manager.getActiveDmr());
    }

    @Test
    public void withoutTheDlnaAppNothingIsBound() {
        DmrManager manager = new DmrManager(app);
        manager.bindDlnaService();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the DLNA app the bind finds no service, so no connection is registered at all.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(manager.isConnected());
    }

    @Test
    public void aVanishedConnectedRendererIsDroppedOnTheNextList() {
        DmrManager manager = boundManager(DlnaHost.DEFAULT_RENDERERS, callback);
        manager.setSelectedDmr(find(manager, "Kitchen Speaker"));
        events.clear();

        DlnaHost.addRenderer("Bedroom TV", "u9");
        shadowOf(Looper.getMainLooper()).idle();
        // A list update that still holds the connected renderer keeps the connection.
        assertTrue(manager.hasConnectedDmr());
        DlnaHost.removeRenderer("uuid-kitchen-speaker");
        shadowOf(Looper.getMainLooper()).idle();

        // Removing the connected renderer reports removal and disconnect before the list update
        // that drops it.
        assertEquals(Arrays.asList("DMR LIST HAS BEEN UPDATE", "removed", "DISCONNECT FROM DMR", "DMR LIST HAS BEEN UPDATE"), events);
        assertFalse(manager.hasConnectedDmr());
        // The removed Kitchen Speaker is gone and the new Bedroom TV sorts ahead of Living Room
        // TV.
        assertEquals(Arrays.asList("Bedroom TV=u9 0", "Living Room TV=uuid-living-room-tv 0"), rows(manager));

        // Once unbound, the manager has left the service's clients and hears no more lists.
        manager.unbindDlnaService();
        shadowOf(Looper.getMainLooper()).idle();
        DlnaHost.removeRenderer("u9");
        shadowOf(Looper.getMainLooper()).idle();
        // Still the four events from above: removing u9 after the unbind reaches no callback.
        assertEquals(4, events.size());
        assertFalse(manager.isConnected());
    }

    @Test
    public void theServiceDyingClearsTheTargetAndRebinds() {
        DmrManager manager = boundManager(DlnaHost.DEFAULT_RENDERERS, callback);
        manager.setSelectedDmr(find(manager, "Living Room TV"));
        IDMCService before = manager.getRemoteService();
        events.clear();

        DlnaHost.killService();
        shadowOf(Looper.getMainLooper()).idle();

        // Losing the service first clears the target, then reports the disconnect; the manager
        // then rebinds on its own and receives a fresh list.
        assertEquals(Arrays.asList("removed", "DISCONNECT FROM DMR", "disconnected", "connected", "DMR LIST HAS BEEN UPDATE"), events);
        assertTrue(manager.isConnected());
        // The rebind yields a new IDMCService proxy in place of the old one.
        assertNotSame(before, manager.getRemoteService());
        assertFalse(manager.hasConnectedDmr());
        assertEquals(2, manager.getDmrList().size());
    }
}
