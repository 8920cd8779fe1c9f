package com.teltario.DLNA.DMC;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the DLNA app's DMC service (com.teltario.DLNA / com.teltario.DLNA.DMC.DMCService),
 * which the app binds: a Messenger service plus an IDMCService.Stub over the renderers that
 * DlnaHost gives it. It answers each command's replyTo and keeps the playback state its commands
 * set; positions and durations are in seconds. Feedback of the AIDL calls goes to the replyTo of
 * the latest push (502, 506, 507, 508).
 */
public class DMCService extends Service {
    private static final String TAG = "DMCService";

    private final Handler handler = new Handler(Looper.getMainLooper(), this::handle);
    private final Messenger messenger = new Messenger(handler);
    private final List<Messenger> clients = new ArrayList<>();
    private final Runnable endOfMedia = this::endOfMedia;
    private boolean dead;
    /** A copy of the latest Messenger command, for the start or a test to read. */
    public Message lastCommand;

    private Messenger feedback;
    private String uuid;
    private String mimeType;
    private int duration;
    private int position;
    private long playingSince = -1;

    /** What the bind hands out; once the service has died, a send fails as on a dead binder. */
    private final IBinder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            checkAlive();
            return messenger.getBinder().transact(code, data, reply, flags);
        }
    };

    private final IDMCService.Stub aidl = new IDMCService.Stub() {
        @Override
        public void start() throws RemoteException {
            synchronized (DMCService.this) {
                checkAlive();
                play();
            }
        }

        @Override
        public void pause() throws RemoteException {
            synchronized (DMCService.this) {
                checkAlive();
                hold(position());
                send(feedback, 706, mimeBundle());
            }
        }

        @Override
        public void stop() throws RemoteException {
            synchronized (DMCService.this) {
                checkAlive();
                hold(0);
                send(feedback, 707, mimeBundle());
            }
        }

        @Override
        public void seekTo(int seconds) throws RemoteException {
            synchronized (DMCService.this) {
                checkAlive();
                int target = Math.max(0, duration > 0 ? Math.min(seconds, duration) : seconds);
                boolean playing = playingSince >= 0;
                hold(target);
                if (playing)
                    run();
                send(feedback, 701, mimeBundle());
            }
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            synchronized (DMCService.this) {
                checkAlive();
                return playingSince >= 0;
            }
        }

        @Override
        public int getCurrentPosition() throws RemoteException {
            synchronized (DMCService.this) {
                checkAlive();
                return position();
            }
        }

        @Override
        public int getDuration() throws RemoteException {
            synchronized (DMCService.this) {
                checkAlive();
                return duration;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private synchronized boolean handle(Message msg) {
        Log.v(TAG, "command " + msg.what);
        lastCommand = Message.obtain(msg);
        switch (msg.what) {
            case 1:
                if (!clients.contains(msg.replyTo))
                    clients.add(msg.replyTo);
                break;
            case 2:
                clients.remove(msg.replyTo);
                break;
            case 10:
                Bundle binderBundle = new Bundle();
                binderBundle.putBinder("key_aidl_binder", aidl);
                send(msg.replyTo, 11, binderBundle);
                break;
            case 51:
                send(msg.replyTo, 601, rendererList());
                break;
            case 502:
            case 506:
            case 507:
            case 508:
                push(msg);
                break;
            default:
                Log.w(TAG, "not handled: " + msg.what);
        }
        return true;
    }

    /** The renderers as reply 601 carries them, both lists always present. */
    private static Bundle rendererList() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> uuids = new ArrayList<>();
        for (String[] renderer : DlnaHost.renderers) {
            names.add(renderer[0]);
            uuids.add(renderer[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("key_dmr_friendlyname_list", names);
        bundle.putStringArrayList("key_dmr_uuid_list", uuids);
        return bundle;
    }

    private void push(Message msg) {
        Bundle in = msg.getData();
        String target = in.getString("key_device_uuid");
        String mime = msg.what == 502
                ? URLConnection.guessContentTypeFromName(in.getString("key_mediainfo_path"))
                : in.getString("pushbuffer.uri.bundle.key.mimetype");
        if (DlnaHost.indexOf(target) < 0) {
            Bundle error = new Bundle();
            error.putInt("key_error_code", 9001);
            error.putString("key_renderer_playingitem_mimetype", mime);
            send(msg.replyTo, 720, error);
            return;
        }
        hold(0);
        feedback = msg.replyTo;
        uuid = target;
        mimeType = mime;
        duration = in.getInt("key_mediainfo_duration");
        send(feedback, 551, mimeBundle());
        if (in.getBoolean("key_is_play_directly"))
            play();
    }

    private void play() {
        run();
        send(feedback, 705, mimeBundle());
    }

    private void run() {
        playingSince = SystemClock.uptimeMillis();
        if (duration > 0)
            handler.postDelayed(endOfMedia, (duration - position) * 1000L);
    }

    /** Stops the clock at the given position. */
    private void hold(int at) {
        handler.removeCallbacks(endOfMedia);
        playingSince = -1;
        position = at;
    }

    private int position() {
        if (playingSince < 0)
            return position;
        int now = position + (int) ((SystemClock.uptimeMillis() - playingSince) / 1000);
        return duration > 0 ? Math.min(now, duration) : now;
    }

    private synchronized void endOfMedia() {
        hold(duration);
        send(feedback, 708, mimeBundle());
    }

    private Bundle mimeBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("key_renderer_playingitem_mimetype", mimeType);
        return bundle;
    }

    private void checkAlive() throws DeadObjectException {
        if (dead)
            throw new DeadObjectException();
    }

    private void send(Messenger to, int what, Bundle data) {
        if (to == null)
            return;
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        try {
            to.send(msg);
        } catch (RemoteException e) {
            clients.remove(to);
        }
    }

    /** The renderer list changed: registered clients get it; a push on a removed renderer ends with 9002. */
    synchronized void renderersChanged() {
        if (uuid != null && DlnaHost.indexOf(uuid) < 0) {
            hold(0);
            Bundle error = mimeBundle();
            error.putInt("key_error_code", 9002);
            send(feedback, 720, error);
            uuid = null;
        }
        for (Messenger client : new ArrayList<>(clients))
            send(client, 601, rendererList());
    }

    /** The process is gone: every later call on its binders fails. */
    synchronized void die() {
        dead = true;
        hold(0);
        clients.clear();
    }
}
