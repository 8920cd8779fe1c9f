/*
 * Exercises the PlayTo interface as a client in another process would use it. A recording Server
 * subclass of PlayToServiceStub sits behind remote(), which hides its local interface, so
 * PlayToServiceStub.asInterface has to return a proxy, and every call is marshalled through a
 * Parcel and unmarshalled again by the stub. Targets are compared through their describe() strings
 * on both sides, and void calls through the ordered calls list. Listeners travel the other way,
 * from client to server, and their callbacks cross back. JUnit builds a new instance per test, so
 * each test gets its own server and client.
 */
package com.teltario.playto.export;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The PlayTo binder as a client in another process sees it: every call goes through
 * PlayToServiceProxy, the parcel and PlayToServiceStub.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayToServiceBinderTest {

    /** Another process's view of a local binder: calls are forwarded, the local interface is hidden. */
    public static IBinder remote(IBinder local) {
        // A plain Binder has no attached interface, so queryLocalInterface yields null and
        // asInterface cannot short-cut to the local object; without this wrapper, calls would skip
        // the parcel entirely and the test would prove nothing about marshalling.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /** The service's side, recording each call. */
    static class Server extends PlayToServiceStub {
        /**
         * Each void call appends one entry in arrival order, and tests compare the whole list, so
         * an extra or reordered call fails them.
         */
        final List<String> calls = new ArrayList<>();
        List remoteTargets;
        List availableTargets;
        RemoteTarget active;
        RemoteTargetListener listener;

        public void play() { calls.add("play"); }
        public void pause() { calls.add("pause"); }
        public void stop() { calls.add("stop"); }
        public void selectTarget(RemoteTarget t) { calls.add("select " + describe(t)); }
        public void deselectTarget(RemoteTarget t) { calls.add("deselect " + describe(t)); }
        public void disconnect() { calls.add("disconnect"); }
        public List getRemoteTargets() { return remoteTargets; }
        public List getAvailableTargets() { return availableTargets; }
        public void playUrl(RemoteTarget t, String url) { calls.add("playUrl " + describe(t) + " " + url); }
        public void addListener(RemoteTargetListener l) { listener = l; }
        /**
         * Compares binders rather than listener objects, since the listener reaching the server
         * each time may be a fresh proxy; the test expects true for the same client listener.
         */
        public void removeListener(RemoteTargetListener l) { calls.add("remove " + (l.asBinder() == listener.asBinder())); }
        public void startDiscovery() { calls.add("startDiscovery"); }
        public void stopDiscovery() { calls.add("stopDiscovery"); }
        public RemoteTarget getActiveTarget() { return active; }
        public int getStatus() { return 2; }
        public int getVolume() { return 7; }
    }

    private final Server server = new Server();
    private final PlayToService client = PlayToServiceStub.asInterface(remote(server));

    /**
     * Flattens a target into its simple class name and getter values, plus the Wfd and DmrIdentify
     * fields when it is one, so equal strings on both sides show that the class and its fields
     * survived marshalling; null gives "null" so an absent active target compares too.
     */
    static String describe(Object o) {
        if (o == null) {
            return "null";
        }
        RemoteTarget t = (RemoteTarget) o;
        String s = t.getClass().getSimpleName() + ":" + t.getDeviceName() + "," + t.isAvailable() + "," + t.isActive() + "," + t.getPriority();
        if (t instanceof Wfd) {
            Wfd w = (Wfd) t;
            s += "," + w.getFriendlyDisplayName() + "," + w.getDisplayId() + "," + w.getDeviceAddress() + "," + w.isPaired();
        }
        if (t instanceof RemoteIdentify.DmrIdentify) {
            s += "," + ((RemoteIdentify.DmrIdentify) t).getDmrUuid();
        }
        return s;
    }

    static List<String> describeAll(List list) {
        List<String> out = new ArrayList<>();
        for (Object o : list) {
            out.add(describe(o));
        }
        return out;
    }

    /**
     * Fills every Wfd field that describe() reads and returns the same instance, so a subclass
     * such as Amd can be filled too; address and display id come from the name length, e.g. "Tv"
     * gives 02:00:00:00:00:02 and id 2, "Projector" gives 02:00:00:00:00:09 and id 9.
     */
    static Wfd wfd(Wfd w, String name) {
        w.setDeviceName(name);
        w.setFriendlyName(name + " alias");
        w.setDeviceAddress("02:00:00:00:00:0" + name.length());
        w.setDisplayId(name.length());
        w.setIsAvailable(true);
        w.setCanConnect(true);
        w.setIsRemembered(true);
        w.setPriority(2);
        return w;
    }

    /**
     * Builds a new Dmr on each call, so two calls give separate objects with equal descriptions,
     * which the expected list in the call-order test relies on.
     */
    static Dmr dmr(String name) {
        Dmr d = new Dmr();
        d.setDeviceName(name);
        d.setIsAvailable(true);
        d.setDmrUuid("uuid-" + name);
        d.setPriority(1);
        return d;
    }

    @Test
    public void targetListsAndActiveTargetReachTheClientWithClassAndFields() throws Exception {
        Amd amd = (Amd) wfd(new Amd(), "Projector");
        amd.setDmrUuid("uuid-amd");
        server.remoteTargets = Arrays.asList(wfd(new Wfd(), "Tv"), dmr("Speaker"));
        server.availableTargets = Arrays.asList(amd);
        server.active = dmr("Speaker");

        // Descriptions are compared instead of objects because the client receives new instances
        // built from the parcel.
        assertEquals(describeAll(server.remoteTargets), describeAll(client.getRemoteTargets()));
        assertEquals(describeAll(server.availableTargets), describeAll(client.getAvailableTargets()));
        assertEquals(describe(server.active), describe(client.getActiveTarget()));
        server.active = null;
        assertEquals("null", describe(client.getActiveTarget()));
    }

    @Test
    public void eachCallReachesItsOwnServerMethod() throws Exception {
        Wfd tv = wfd(new Wfd(), "Tv");
        client.startDiscovery();
        client.stopDiscovery();
        client.selectTarget(tv);
        client.deselectTarget(dmr("Speaker"));
        client.playUrl(null, "http://media/clip.mp4");
        client.play();
        client.pause();
        client.stop();
        client.disconnect();
        assertEquals(Arrays.asList("startDiscovery", "stopDiscovery", "select " + describe(tv),
                "deselect " + describe(dmr("Speaker")), "playUrl null http://media/clip.mp4",
                "play", "pause", "stop", "disconnect"), server.calls);
        assertEquals(2, client.getStatus());
        assertEquals(7, client.getVolume());
    }

    @Test
    public void listenerRegisteredThroughTheBinderHearsConnectedAndMessage() throws Exception {
        List<String> heard = new ArrayList<>();
        RemoteTargetListenerStub local = new RemoteTargetListenerStub() {
            public void onConnected() { heard.add("connected"); }
            public void onMessage(String message) { heard.add(message); }
        };
        // The client hands over a proxy to the listener, as a listener obtained from another
        // process would be.
        RemoteTargetListener fromClient = RemoteTargetListenerStub.asInterface(remote(local));
        client.addListener(fromClient);

        // These callbacks run on whatever the stub built from the parcel in addListener, so they
        // reach local only by going back through the binder.
        server.listener.onConnected();
        server.listener.onMessage("DMR LIST HAS BEEN UPDATE");
        client.removeListener(fromClient);

        assertEquals(Arrays.asList("connected", "DMR LIST HAS BEEN UPDATE"), heard);
        // addListener records nothing, so the single entry comes from removeListener and shows the
        // same binder was recognized.
        assertEquals(Arrays.asList("remove true"), server.calls);
    }
}
