/*
 * Abstract remote player that drives a DLNA renderer through a DlnaController. onConnect() first
 * releases any previous session. It then derives photo mode from the MIME type, creates the
 * controller with a DlnaCallback, binds it to the display and prepares the media by URI kind; when
 * volume control is supported, it also registers a VolumeReceiver. The callback then feeds state
 * back through the package-private flags. Queries and commands read the controller under mLock and
 * fall back to logging and zero or false when it is missing or the media is a photo. Subclasses
 * supply onPlayed() and onReceiveVolumeChanged().
 */
package com.teltario.playto.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.teltario.playto.dlna.DlnaController;
import com.teltario.playto.multitask.DisplayMetaData;

public abstract class DlnaPlayer extends MultitaskRemotePlayer {
    /**
     * Fixed at class load from the reflection check in VolumeActions; it gates both the volume
     * receiver and the silent music-stream player.
     */
    protected static final boolean supportVolumeControl = VolumeActions.volumeSupported;
    /**
     * Default notification sound, used only as the data source for the silent mute player.
     */
    static final Uri defaultNotificationUri = Settings.System.DEFAULT_NOTIFICATION_URI;

    /**
     * Guards controller, volumeReceiver and mutePlayer, and is shared with DlnaCallback and
     * MutePlayerPreparedListener.
     */
    protected Object mLock = null;
    private DlnaController controller = null;
    protected boolean photoMode = false;
    boolean playing = false;
    private boolean seeking = false;
    /**
     * Set by DlnaCallback on error; together with playbackCompleted, it stops checkPlaying() from
     * asking the renderer.
     */
    boolean prepareFailed = false;
    boolean playbackCompleted = false;
    /**
     * With seeking, these let queryPosition() report the seek target until the renderer's position
     * moves; -1 means no seek is pending.
     */
    private int seekCheckPosition = -1;
    private int seekTarget = -1;
    private BroadcastReceiver volumeReceiver = null;
    /**
     * Silent local player, accessed under mLock; it is non-null only between its setup in
     * DlnaCallback.onPrepared() and onRelease().
     */
    MediaPlayer mutePlayer = null;

    public DlnaPlayer(Context context, PlayerListener listener) {
        super(context, listener);

        Log.v("DlnaPlayer", "DlnaPlayer.init");

        mLock = new Object();
    }

    /**
     * Returns every playback flag to its idle value; it is called on connect and on release, so no
     * state carries over between sessions.
     */
    private void resetState() {

        Log.v("DlnaPlayer", "resetDlnaState");

        this.photoMode = false;
        this.playing = false;
        this.seeking = false;
        this.prepareFailed = false;
        this.playbackCompleted = false;
        this.seekCheckPosition = -1;
        this.seekTarget = -1;
    }

    /**
     * Broadcasts a release intent carrying the media URL, position and duration, both in
     * milliseconds; it sends nothing if the controller, media or context is missing.
     */
    final void sendBookmark() {
        DlnaController ctrl = this.getController();
        if (null == ctrl) {
            Log.e("DlnaPlayer", "null controller, can not pause");
        } else {
            MediaMetaData meta = this.getMedia();
            Context ctx = this.getContext();
            Log.e("DlnaPlayer", "meta: " + meta);
            Log.e("DlnaPlayer", "ctx: " + ctx);
            if (null != meta && null != ctx) {
                Intent intent = new Intent(
                        "com.teltario.playto.action.PLAYTO_REMOTEPLAYER_RELEASE");
                Bundle bundle = new Bundle();
                bundle.putString("key_bookmark_url",
                        meta.getUri());
                // A finished playback records the full duration as its position instead of the
                // renderer's current position; for example, a 240 s item gives 240000.
                if (this.playbackCompleted) {
                    bundle.putInt("key_bookmark_position",
                            ctrl.getDuration() * 1000);
                } else {
                    bundle.putInt("key_bookmark_position",
                            ctrl.getCurrentPosition());
                }
                bundle.putInt("key_bookmark_duration",
                        ctrl.getDuration() * 1000);
                intent.putExtra("key_bookmark_bundle", bundle);

                ctx.sendBroadcast(intent);
            }
        }
    }

    private DlnaController getController() {
        synchronized (this.mLock) {
            return this.controller;
        }
    }

    /**
     * Stops the renderer, first sending a bookmark for non-photo media.
     */
    private void onStop() {
        Log.v("DlnaPlayer", "onStop");
        DlnaController ctrl = this.getController();
        if (null == ctrl) {
            Log.e("DlnaPlayer", "null controller, can not stop");
        } else {
            if (!this.photoMode) {
                this.sendBookmark();
            }
            ctrl.stop();
        }
    }

    @Override
    protected final boolean checkPlaying() {
        boolean result = false;
        if (this.photoMode) {
            Log.e("DlnaPlayer", "PhotoMode, can not check isPlaying");
        } else {
            DlnaController ctrl = this.getController();
            if (null == ctrl) {
                Log.e("DlnaPlayer", "null controller, can not check isPlaying");
            } else if (this.prepareFailed || this.playbackCompleted) {
                Log.v("DlnaPlayer",
                        "prepared, playback error, we use the previous mIsPlaying: " + this.playing);
                result = this.playing;
            } else {
                result = ctrl.isPlaying();
                Log.v("DlnaPlayer", "isPlaying: " + result);
            }
        }
        return result;
    }

    @Override
    protected final int queryPosition() {
        int currentPosition = 0;
        if (this.photoMode) {
            Log.e("DlnaPlayer", "PhotoMode, can not getCurrentPosition");
        } else {
            DlnaController ctrl = this.getController();
            if (null == ctrl) {
                Log.e("DlnaPlayer", "null controller, can not getCurrentPosition");
            } else {
                currentPosition = ctrl.getCurrentPosition();
                if (this.seeking) {
                    if (currentPosition != seekCheckPosition) {
                        this.seeking = false;
                        this.seekCheckPosition = -1;
                        this.seekTarget = -1;
                    } else {
                        currentPosition = this.seekTarget;
                    }
                }
            }
        }
        return currentPosition;
    }

    @Override
    protected final int queryDuration() {
        int duration = 0;
        if (this.photoMode) {
            Log.e("DlnaPlayer", "PhotoMode, can not getDuration");
        } else {
            DlnaController ctrl = this.getController();
            if (null == ctrl) {
                Log.e("DlnaPlayer", "null controller, can not getDuration");
            } else {
                duration = ctrl.getDuration() * 1000;
            }
        }
        return duration;
    }

    @Override
    protected final boolean onConnect() {
        Log.v("DlnaPlayer", "onConnect ++");

        // Releasing first tears down any controller, receiver and mute player left from a previous
        // connect.
        this.onRelease();

        this.resetState();

        Log.v("DlnaPlayer", "initMode ++");
        MediaMetaData meta = this.getMedia();
        DisplayMetaData disp = this.getDisplay();
        if (null == meta || null == disp) {
            Log.e("DlnaPlayer", "null media or disp, can not onConnect");
            PlayerListener listener = this.getListener();
            if (null != listener) {
                listener.onError("unknown", -1);
            }
            this.notifyError(800, -1);
        } else {
            String mimeType = meta.getMimeType();
            // Only MIME types starting with image select photo mode; a null MIME type counts as
            // non-photo.
            this.photoMode = null == mimeType ? false : mimeType.startsWith("image");

            Log.v("DlnaPlayer", "sSupportVolumeControl: " + DlnaPlayer.supportVolumeControl);
            Log.v("DlnaPlayer", "mIsPhotoMode: " + this.photoMode);
            Log.v("DlnaPlayer", "initMode --");
        }

        Log.v("DlnaPlayer", "addDLNAController");
        Context ctx = this.getContext();
        if (null == ctx) {
            Log.e("DlnaPlayer", "null context, can not addDLNAController");
        } else {
            synchronized (this.mLock) {
                // A new DlnaCallback for each controller routes that controller's events back to
                // this player.
                this.controller = new DlnaController(ctx, new DlnaCallback(this));
            }
        }

        Log.v("DlnaPlayer", "prepareDMR ++");
        MediaMetaData meta1 = this.getMedia();
        DisplayMetaData disp1 = this.getDisplay();
        // Media and display are read again, and the path is required as well; if any of them is
        // missing, error 800 is reported and preparing is skipped.
        if (null == meta1 || null == disp1 || null == meta1.getPath()) {
            Log.e("DlnaPlayer", "null media, path or disp, can not onConnect");
            PlayerListener listener = this.getListener();
            if (null != listener) {
                listener.onError("unknown", -1);
            }
            this.notifyError(800, -1);
        } else {
            String uri = meta1.getPath();
            // These casts need entry 7, and for video also entries 14 and 15, to hold non-null
            // Integers, or unboxing throws.
            int duration = (Integer) meta1.get(7);
            String mimeType = meta1.getMimeType();
            String uuid = disp1.getUUID();

            Log.v("DlnaPlayer", "prepareDMR uri = " + uri);
            Log.v("DlnaPlayer", "prepareDMR durationMs = " + duration);
            Log.v("DlnaPlayer", "prepareDMR mimeType = " + mimeType);
            Log.v("DlnaPlayer", "prepareDMR uuid = " + uuid);

            DlnaController ctrl = this.getController();
            if (null == ctrl) {
                Log.e("DlnaPlayer", "null controller, can not prepareURI");
                PlayerListener listener = this.getListener();
                if (null != listener) {
                    listener.onError(mimeType, -1);
                }
                this.notifyError(800, -1);
            } else {
                // The controller is bound to the display's messenger and AIDL handles, and told
                // which renderer UUID to use, before any prepare call.
                ctrl.setBinder(disp1.getMessenger(), disp1.getAIDL());
                ctrl.setSelectedDmrUuid(uuid);

                // Any path starting with http, including https, is prepared as internet media by
                // MIME family; every other path goes through prepareLocalUri with the duration.
                if (uri.startsWith("http")) {

                    // A null MIME type with an http URL is reported as unsupported.
                    if (null != mimeType && mimeType.startsWith("image")) {
                        ctrl.prepareInternetPhotoUri(uri, mimeType, meta1.getTitle(), meta1
                                .getVideoWidth(), meta1.getVideoHeight());
                    } else if (null != mimeType && mimeType.startsWith("audio")) {
                        ctrl.prepareInternetAudioUri(uri, duration, mimeType, meta1.getTitle(),
                                (String) meta1.get(5),
                                (String) meta1.get(6),
                                meta1.getAudioCodec(), meta1.getAudioChannelCount(),
                                meta1.getAudioSamplingRate(), meta1.getAudioBitrate());
                    } else if (null != mimeType && mimeType.startsWith("video")) {
                        ctrl.prepareInternetVideoUri(uri, duration, mimeType, meta1.getTitle(),
                                meta1.getAudioCodec(), meta1.getAudioChannelCount(), meta1.getAudioSamplingRate(),
                                meta1.getAudioBitrate(), (String) meta1.get(13),
                                ((Integer) meta1.get(14)).intValue(),
                                ((Integer) meta1.get(15)).intValue(), meta1.getVideoWidth(),
                                meta1.getVideoHeight());
                    } else {
                        // Unsupported types report error 801 instead of the 800 used for missing
                        // data.
                        Log.e("DlnaPlayer", "Unsupported mime type: " + mimeType);
                        PlayerListener listener = this.getListener();
                        if (null != listener) {
                            listener.onError(mimeType, -1);
                        }
                        this.notifyError(801, -1);
                    }

                } else {
                    ctrl.prepareLocalUri(uri, duration);
                }
                Log.v("DlnaPlayer", "prepareDMR --");
            }
        }

        Log.v("DlnaPlayer", "addVolumeReceiver");
        if (DlnaPlayer.supportVolumeControl) {
            Log.v("DlnaPlayer", "registerReceiver mVolReceiver");
            // Registered under mLock, the lock that onRelease() holds while unregistering it.
            synchronized (this.mLock) {
                this.volumeReceiver = new VolumeReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(VolumeActions.VOLUME_CHANGED_ACTION);
                Context ctx1 = this.getContext();
                if (null == ctx1) {
                    Log.e("DlnaPlayer", "null context, can not registerReceiver mVolReceiver");
                } else {
                    ctx1.registerReceiver(this.volumeReceiver, filter);
                }
            }
        }

        Log.v("DlnaPlayer", "onConnect --");
        // Always returns true; failures above are reported only through the listener and
        // notifyError().
        return true;
    }

    /**
     * Called from DlnaCallback when the renderer reports playing, before the listener is told.
     */
    protected abstract void onPlayed();

    protected abstract void onReceiveVolumeChanged(int streamType, int volume, int prevVolume);

    @Override
    protected final void onPause() {
        Log.v("DlnaPlayer", "onPause");
        DlnaController ctrl = this.getController();
        if (null == ctrl) {
            Log.e("DlnaPlayer", "null controller, can not pause");
        } else {
            Log.v("DlnaPlayer", "onPause mIsPhotoMode: " + this.photoMode);
            // A photo cannot be paused, so a pause stops the renderer instead.
            if (photoMode) {
                this.onStop();
            } else {
                ctrl.pause();
                this.playing = false;
                this.notifyPlayingChanged(this.playing);
            }
        }
    }

    @Override
    protected final void onRelease() {
        Log.v("DlnaPlayer", "onRelease ++");
        this.onStop();

        Log.v("DlnaPlayer", "removeVolumeReceiver");
        if (DlnaPlayer.supportVolumeControl) {
            Context ctx = this.getContext();
            if (null != ctx) {
                synchronized (this.mLock) {
                    if (null != this.volumeReceiver) {
                        Log.v("DlnaPlayer", "unregisterReceiver mVolReceiver");
                        ctx.unregisterReceiver(volumeReceiver);
                        this.volumeReceiver = null;
                    }
                }
            }
        }

        if (DlnaPlayer.supportVolumeControl) {
            Log.v("DlnaPlayer", "removeMediaPlayer");
            synchronized (this.mLock) {
                if (null != this.mutePlayer) {
                    // Released and cleared under mLock, so a late MutePlayerPreparedListener
                    // callback sees null and does not start it.
                    this.mutePlayer.release();
                    this.mutePlayer = null;
                }
            }
        }

        this.resetState();

        Log.v("DlnaPlayer", "removeDLNAController");
        synchronized (this.mLock) {
            if (null != this.controller) {
                this.controller.release();
                this.controller = null;
            }
        }
        Log.v("DlnaPlayer", "onRelease --");
    }

    @Override
    protected final void onStart() {
        Log.v("DlnaPlayer", "onStart");
        if (this.photoMode) {
            Log.e("DlnaPlayer", "PhotoMode, can not start");
        } else {
            DlnaController ctrl = this.getController();
            if (null == ctrl) {
                Log.e("DlnaPlayer", "null controller, can not start");
            } else {
                ctrl.start();
                this.playing = true;
                this.playbackCompleted = false;
                this.notifyPlayingChanged(this.playing);
            }
        }
    }

    protected final String fakeMimeTypeIfNeed(String mimeType) {
        if (null == mimeType && this.photoMode) {
            mimeType = "image/*";
            Log.w("DlnaPlayer", "fakeMimeTypeIfNeed: " + mimeType);
        }
        return mimeType;
    }

    @Override
    protected final void doSeekTo(int msec) {
        Log.v("DlnaPlayer", "onSeekTo: " + msec);
        if (this.photoMode) {
            Log.e("DlnaPlayer", "PhotoMode, can not seekTo " + msec);
        } else {
            DlnaController ctrl = this.getController();
            if (null == ctrl) {
                Log.e("DlnaPlayer", "null controller, can not seekTo " + msec);
            } else {
                // the controller reports duration in seconds
                if (msec >= ctrl.getDuration() * 1000) {
                    // Seeks at or past the end are pulled back one second; for example, 120000 on
                    // a 120 s item becomes 119000.
                    msec -= 1000;
                }
                ctrl.seekTo(msec);
                this.seeking = true;
                this.playbackCompleted = false;
                this.seekTarget = msec;
                // The position sampled right after seekTo() becomes the value that queryPosition()
                // hides until the renderer moves off it.
                this.seekCheckPosition = ctrl.getCurrentPosition();

                // Re-sends the unchanged playing flag to listeners after the seek.
                this.notifyPlayingChanged(this.playing);
            }
        }
    }
}
