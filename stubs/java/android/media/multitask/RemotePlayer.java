package android.media.multitask;

import android.os.Parcel;

/**
 * Stands in for the phone maker's framework class android.media.multitask.RemotePlayer: the player
 * that takes over a media player of another app (a client of the media server that
 * MediaserverObserver stands in for). init(cid) hooks that client; the client's controls then
 * arrive through MediaProcEvent.invoke, and the static native_* reports go to the client last hooked.
 */
public class RemotePlayer {
    /** msg: 0 start, 1 stop, 2 pause, 3 seekTo(ext1 ms), 4 current position, 5 is playing (1/0). */
    public interface MediaProcEvent {
        int invoke(int msg, int ext1, int ext2);
    }

    private static RemotePlayer sHooked = null;
    private final MediaProcEvent mEvent;
    private MediaserverObserver.Client mClient = null;

    public RemotePlayer(MediaProcEvent event) {
        mEvent = event;
    }

    /** Returns -1 when the media server has no such client. */
    public int init(int cid) {
        MediaserverObserver.Client client = MediaserverObserver.client(cid);
        if (client == null) {
            return -1;
        }
        synchronized (RemotePlayer.class) {
            unhook();
            mClient = client;
            client.remote = this;
            sHooked = this;
        }
        return 0;
    }

    public void release() {
        synchronized (RemotePlayer.class) {
            unhook();
            if (sHooked == this) {
                sHooked = null;
            }
        }
    }

    private void unhook() {
        if (mClient != null && mClient.remote == this) {
            mClient.remote = null;
            mClient.connected = false;
        }
        mClient = null;
    }

    int invoke(int msg, int ext1, int ext2) {
        return mEvent.invoke(msg, ext1, ext2);
    }

    private static MediaserverObserver.Client report(String report) {
        MediaserverObserver.Client client;
        synchronized (RemotePlayer.class) {
            client = sHooked == null ? null : sHooked.mClient;
        }
        if (client != null) {
            synchronized (client.reports) {
                client.reports.add(report);
            }
        }
        return client;
    }

    /**
     * end: 0 on a first connection, 1 on a reconnection to the same media. The client hands over
     * where it was: the remote player seeks there and plays on if the client was playing.
     */
    public static void native_connected(Parcel end) {
        end.setDataPosition(0);
        MediaserverObserver.Client client = report("connected " + end.readInt());
        RemotePlayer remote = client == null ? null : client.remote;
        if (remote != null) {
            client.connected = true;
            if (client.positionMs > 0) {
                remote.invoke(3, client.positionMs, 0);
            }
            if (client.playing) {
                remote.invoke(0, 0, 0);
            }
        }
    }

    /** end: is playing (1/0), position in ms; the client plays on from there. */
    public static void native_disconnected(Parcel end) {
        end.setDataPosition(0);
        int playing = end.readInt();
        int positionMs = end.readInt();
        MediaserverObserver.Client client = report("disconnected " + playing + " " + positionMs);
        if (client != null) {
            client.connected = false;
            client.playing = playing == 1;
            client.positionMs = positionMs;
        }
    }

    public static void native_seekcompleted() {
        report("seekcompleted");
    }

    public static void native_playbackcompleted() {
        report("playbackcompleted");
    }

    public static void native_error(int what, int extra) {
        report("error " + what + " " + extra);
    }

    public static void native_info(int what, int extra) {
        report("info " + what + " " + extra);
    }

    public static void native_buffering(int percent) {
        report("buffering " + percent);
    }
}
