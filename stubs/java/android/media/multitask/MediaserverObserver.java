package android.media.multitask;

import android.os.Handler;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone maker's framework class android.media.multitask.MediaserverObserver: the
 * media server's watch over the media players of other apps. The media server is played here: the
 * start or a test adds those players (clients) and feeds their events, which reach every observer on
 * the Handler it was given (what = client id, arg1 = event, obj = the metadata Parcel of a prepare).
 */
public class MediaserverObserver {
    public static final int MEDIA_PROC_PREPARED = 0, MEDIA_PROC_REMOVE = 1, MEDIA_PROC_START = 2,
            MEDIA_PROC_PAUSE = 3;
    private static final int OK = 0, ERROR = -1;
    private static final String IMEDIA_PLAYER = "android.media.IMediaPlayer";

    /** A media player of another app, as the media server sees it. */
    public static final class Client {
        public final int cid;
        /** Metadata in the server's parcel order (process, uri, stream type, mime, title, ...). */
        final Object[] meta;
        public volatile boolean playing;
        public volatile int positionMs;
        /** What the app asked for (media prepared): observed 0 = plays on here; dummy 1 = plays remotely. */
        public volatile int observed, dummy;
        /** The app's remote player that hooked this client, and whether it reported connected. */
        volatile RemotePlayer remote;
        public volatile boolean connected;
        /** What the remote player reported to this client, in order ("connected 0", "disconnected 1 500", ...). */
        public final List<String> reports = new ArrayList<String>();

        Client(int cid, Object[] meta) {
            this.cid = cid;
            this.meta = meta;
        }

        public boolean isHooked() {
            return remote != null;
        }
    }

    private static final Map<Integer, Client> sClients = new LinkedHashMap<Integer, Client>();
    private static final List<MediaserverObserver> sObservers = new ArrayList<MediaserverObserver>();
    private static int sNextCid = 1;
    private Handler mHandler;

    public MediaserverObserver(Handler handler) {
        mHandler = handler;
        synchronized (sClients) {
            sObservers.add(this);
        }
    }

    public void release() {
        synchronized (sClients) {
            sObservers.remove(this);
        }
        mHandler = null;
    }

    /** How many observers watch; events fed while none does are lost, as on the device. */
    public static int observerCount() {
        synchronized (sClients) {
            return sObservers.size();
        }
    }

    /** Adds a player of another app (not yet playing) and returns it. */
    public static Client addClient(String procName, String uri, String mime, int streamType,
            int durationMs, int flags) {
        synchronized (sClients) {
            Client client = new Client(sNextCid++, new Object[] {procName, uri, streamType, mime,
                    uri.substring(uri.lastIndexOf('/') + 1), "", "", durationMs, flags, "", -1, -1, -1,
                    "", -1, -1, -1, -1});
            sClients.put(client.cid, client);
            return client;
        }
    }

    public static Client client(int cid) {
        synchronized (sClients) {
            return sClients.get(cid);
        }
    }

    /** The client's player has prepared its media. */
    public static void prepare(int cid) {
        Parcel data = Parcel.obtain();
        if (getMetaData(cid, data) != OK) {
            data.recycle();
        } else {
            post(cid, MEDIA_PROC_PREPARED, data);
        }
    }

    /** The client's app starts its player: a hooked player passes it on to the remote player. */
    public static void start(int cid) {
        Client client = client(cid);
        RemotePlayer remote = client.remote;
        if (remote != null) {
            remote.invoke(0, 0, 0);
        } else {
            client.playing = true;
            post(cid, MEDIA_PROC_START, null);
        }
    }

    public static void pause(int cid) {
        Client client = client(cid);
        RemotePlayer remote = client.remote;
        if (remote != null) {
            remote.invoke(2, 0, 0);
        } else {
            client.playing = false;
        }
        post(cid, MEDIA_PROC_PAUSE, null);
    }

    /** The client's app releases its player. */
    public static void remove(int cid) {
        synchronized (sClients) {
            sClients.remove(cid);
        }
        post(cid, MEDIA_PROC_REMOVE, null);
    }

    /** A hooked player answers through the remote player. */
    public static boolean isPlaying(int cid) {
        Client client = client(cid);
        RemotePlayer remote = client.remote;
        return remote != null ? remote.invoke(5, 0, 0) == 1 : client.playing;
    }

    private static void post(int cid, int event, Parcel data) {
        List<MediaserverObserver> observers;
        synchronized (sClients) {
            observers = new ArrayList<MediaserverObserver>(sObservers);
        }
        for (MediaserverObserver observer : observers) {
            Handler handler = observer.mHandler;
            if (handler != null) {
                Parcel copy = null;
                if (data != null) {
                    copy = Parcel.obtain();
                    copy.appendFrom(data, 0, data.dataSize());
                }
                handler.obtainMessage(cid, event, 0, copy).sendToTarget();
            }
        }
        if (data != null) {
            data.recycle();
        }
    }

    private static int getMetaData(int cid, Parcel data) {
        Client client = client(cid);
        if (client == null) {
            return ERROR;
        }
        for (Object value : client.meta) {
            if (value instanceof String) {
                data.writeString((String) value);
            } else {
                data.writeInt((Integer) value);
            }
        }
        data.setDataPosition(0);
        return OK;
    }

    /** A copy of the client ids; the caller may change it. */
    public static List<Integer> native_getClients() {
        synchronized (sClients) {
            return new ArrayList<Integer>(sClients.keySet());
        }
    }

    /** 5001: the media's metadata. */
    public static int native_getParameter(int cid, int key, Parcel data) {
        return key == 5001 ? getMetaData(cid, data) : ERROR;
    }

    /** 5102: media prepared (observed, dummy); 5105: disconnect the dummy player; 5106: notify (msg, what, extra). */
    public static int native_setParameter(int cid, int key, Parcel request) {
        Client client = client(cid);
        if (client == null) {
            return ERROR;
        }
        request.setDataPosition(0);
        switch (key) {
        case 5102:
            client.observed = request.readInt();
            client.dummy = request.readInt();
            return OK;
        case 5105:
            client.dummy = 0;
            return OK;
        case 5106:
            synchronized (client.reports) {
                client.reports.add(String.format("notify %d %d %d", request.readInt(), request.readInt(),
                        request.readInt()));
            }
            return OK;
        default:
            return ERROR;
        }
    }

    /** 5202: release the dummy player; 5203: ask the client (1 is playing, 2 position). */
    public static int native_invoke(int cid, Parcel request, Parcel reply) {
        Client client = client(cid);
        if (client == null) {
            return ERROR;
        }
        request.setDataPosition(0);
        request.enforceInterface(IMEDIA_PLAYER);
        int key = request.readInt();
        if (key == 5202) {
            client.dummy = 0;
            reply.writeInt(OK);
        } else if (key == 5203) {
            int cmd = request.readInt();
            RemotePlayer remote = client.remote;
            if (cmd == 1) {
                reply.writeInt(isPlaying(cid) ? 1 : 0);
            } else if (cmd == 2) {
                reply.writeInt(remote != null ? remote.invoke(4, 0, 0) : client.positionMs);
            } else {
                return ERROR;
            }
        } else {
            return ERROR;
        }
        reply.setDataPosition(0);
        return OK;
    }
}
