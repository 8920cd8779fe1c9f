/*
 * Drives a remote DLNA renderer through a DlnaController and maps the player callbacks of
 * MultitaskRemotePlayer (start, pause, stop, seek, position, isPlaying) onto controller calls.
 * onConnect first tears everything down through onRelease. It then decides photo mode from the
 * mime type, creates the controller, hands it the media URI and metadata, and registers a
 * music-volume receiver. When the controller reports prepared, non-photo media get a muted,
 * looping local MediaPlayer, and the connection is reported once that player is prepared; in photo
 * mode, or when the player cannot be built, it is reported at once. The controller, the media
 * player and the receiver are guarded by mLock, and subclasses supply the abstract hooks for init,
 * release, volume, play, error and state reset.
 */
package com.teltario.playto.multitask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import com.teltario.DLNA.DMC.DMCErrorCode;
import com.teltario.playto.dlna.DlnaController;
import com.teltario.playto.dlna.DlnaListener;

import java.io.IOException;

public abstract class DlnaPlayer extends MultitaskRemotePlayer {
    private static final String TAG = "DlnaPlayer";

    /**
     * Volume forwarding depends on AudioManagerHelper's reflection support; when it is false,
     * addVolumeReceiver and removeVolumeReceiver do nothing.
     */
    protected static final boolean sSupportVolumeControll =
        AudioManagerHelper.sIsSupportReflection;

    /**
     * Data source for the muted placeholder player: the system default notification sound, played
     * looping at zero volume.
     */
    private static final Uri MEDIA_URI = 
        Settings.System.DEFAULT_NOTIFICATION_URI;

    /**
     * Guards mController, mMedia and mVolReceiver; the three boolean flags below are read and
     * written without it.
     */
    protected Object mLock = null;
    private DlnaController mController = null;
    protected boolean mIsPhotoMode = false;
    /**
     * Set only in dlnaOnPrepared and cleared by resetDlnaState; while it is false, onIsPlaying
     * reports true.
     */
    private boolean mIsPrepared = false;
    /**
     * Last play state commanded through onStart and onPause; onIsPlaying falls back to it after a
     * renderer error.
     */
    private boolean mIsPlaying = false;
    /**
     * Set by any renderer error except a seek error; from then on onIsPlaying stops asking the
     * controller.
     */
    private boolean mIsError = false;
    /**
     * Placeholder player that holds the music stream during remote playback; it is stored by
     * setMediaPlayer and released only in removeMediaPlayer.
     */
    private MediaPlayer mMedia = null;
    protected AudioManager mAudioManager = null;
    private BroadcastReceiver mVolReceiver = null;
    
    public DlnaPlayer(Context context, EventListener listener) {
        super(context, listener);
        Log.v(TAG, "DlnaPlayer.init");
        mLock = new Object();
        mAudioManager = (AudioManager)
            context.getSystemService(Context.AUDIO_SERVICE);
    }
    
    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        DlnaController controller = getDLNAController();
        if (controller == null) {
            Log.e(TAG, "null controller, can not pause");
        } else {
            // mIsPlaying changes only when a controller exists, so it tracks commands that were
            // actually sent.
            controller.pause();
            mIsPlaying = false;
        }
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        DlnaController controller = getDLNAController();
        if (controller == null) {
            Log.e(TAG, "null controller, can not stop");
        } else {
            controller.stop();
        }
    }

    @Override
    protected void onSeekTo(int msec) {
        Log.v(TAG, "onSeekTo: " + msec);
        DlnaController controller = getDLNAController();
        if (controller == null) {
            Log.e(TAG, "null controller, can not seekTo " + msec);
        } else {
            controller.seekTo(msec);
        }
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        DlnaController controller = getDLNAController();
        if (controller == null) {
            Log.e(TAG, "null controller, can not start");
        } else {
            controller.start();
            mIsPlaying = true;      
        }
    }

    @Override
    protected boolean onIsPlaying() {
        // Checks run in a fixed order: no controller gives false, not yet prepared gives true,
        // after an error the last commanded state is returned, and otherwise the renderer is
        // asked. For example, pausing and then getting a playback error returns false without
        // querying the controller.
        boolean ret = false;
        DlnaController controller = getDLNAController();
        if (controller == null) {
            Log.e(TAG, "null controller, can not isPlaying");
            ret = false;
        } else if (!mIsPrepared) {
            Log.v(TAG, "not prepared, return true");
            ret = true; // always true for loading
        } else if (mIsError) {
            Log.v(TAG, "prepared, playback error, we use the previous mIsPlaying: " 
                        + mIsPlaying);
            ret = mIsPlaying;
        } else {
            ret = controller.isPlaying();
        }
        return ret;
    }

    @Override
    protected int onGetCurrentPosition() {
        // Returns 0 when no controller exists, such as before onConnect or after onRelease.
        int ret = 0;
        DlnaController controller = getDLNAController();
        if (controller == null) {
            Log.e(TAG, "null controller, can not getCurrentPosition");
        } else {
            ret = controller.getCurrentPosition();
        }
        return ret;
    }

    @Override
    protected boolean onConnect() {
        boolean ret = true;
        Log.v(TAG, "onConnect ++");
        // Releasing first means a repeated connect drops the previous receiver, placeholder player
        // and controller before new ones are made. initMode has to run before the controller can
        // fire onPrepared, because mIsPhotoMode decides whether a placeholder is created.
        // addDLNAController has to come before prepareDMR, which fetches the controller. The
        // method always returns true; failures reach the listener through onDMRPlaybackError or
        // onDLNAError instead.
        onRelease();
        initMode();
        resetDlnaState();
        addDLNAController();
        prepareDMR();
        onDLNAInit();
        addVolumeReceiver();
        Log.v(TAG, "onConnect --");
        return ret;
    }

    @Override
    protected void onRelease() {
        Log.v(TAG, "onRelease ++");
        // The subclass hook onDLNARelease runs before the media player and controller are
        // released, so it can still reach the controller through getDLNAController.
        removeVolumeReceiver();
        onDLNARelease();
        removeMediaPlayer();
        resetDlnaState();
        removeDLNAController();
        Log.v(TAG, "onRelease --");
    }
    
    /**
     * Clears all three flags, so onIsPlaying reports the loading value (true) until the next
     * dlnaOnPrepared, and then lets the subclass reset its own state.
     */
    private void resetDlnaState() {
        Log.v(TAG, "resetDlnaState");
        mIsPrepared = false;
        mIsPlaying = false;
        mIsError = false;
        onDLNAStateReset();
    }
    
    private void initMode() {
        Log.v(TAG, "initMode ++");
        MediaMetaData media = getMediaMetaData();
        DisplayMetaData disp = getDisplayMetaData();
        // Missing metadata is reported to the listener with mime "unknown" and code -1, and
        // mIsPhotoMode is left unchanged.
        if (media == null || disp == null) {
            // Failure
            Log.e(TAG, "null media or disp, can not onConnect");
            // in case, user never receive this error,
            // here to send onDMRPlaybackError so fail
            EventListener listener = getEventListener();
            if (listener != null) {
                listener.onDMRPlaybackError("unknown", -1);
            }
            return;
        }
        
        String mimeType = media.getMimeType();
        // For example, "image/jpeg" selects photo mode, while "video/mp4" or a null mime type does
        // not.
        mIsPhotoMode = (mimeType == null) ? false : mimeType.startsWith("image");
        Log.v(TAG, "sSupportVolumeControll: " + sSupportVolumeControll);
        Log.v(TAG, "mIsPhotoMode: " + mIsPhotoMode);

        Log.v(TAG, "initMode --");
    }

    private void prepareDMR() {
        Log.v(TAG, "prepareDMR ++");
        MediaMetaData media = getMediaMetaData();
        DisplayMetaData disp = getDisplayMetaData();
        if (media == null || disp == null) {
            // Failure
            Log.e(TAG, "null media or disp, can not onConnect");
            // in case, user never receive this error,
            // here to send onDMRPlaybackError so fail
            EventListener listener = getEventListener();
            if (listener != null) {
                listener.onDMRPlaybackError("unknown", -1);
            }
            return;
        }
        
        // get meta data to prepare URI
        String uri = media.getURI();
        int durationMs = media.getDuration();                
        String mimeType = media.getMimeType();
        String uuid = disp.getUUID();
        
        Log.v(TAG, "prepareDMR uri = " + uri);
        Log.v(TAG, "prepareDMR durationMs = " + durationMs);
        Log.v(TAG, "prepareDMR mimeType = " + mimeType);
        Log.v(TAG, "prepareDMR uuid = " + uuid);
        
        // The controller is null here when addDLNAController found no context; the error is then
        // reported with the media's own mime type.
        DlnaController controller = getDLNAController();
        if (controller == null) {
            Log.e(TAG, "null controller, can not prepareURI");
            EventListener listener = getEventListener();
            if (listener != null) {
                listener.onDMRPlaybackError(mimeType, -1);
            }
        } else {
            // The binder and the target renderer uuid are handed to the controller before any of
            // the prepare calls below.
            controller.setBinder(disp.getMessenger(), disp.getAIDL());
            controller.setSelectedDmrUuid(uuid);
            
            // Any URI with an "http" prefix, including https, counts as internet content and needs
            // a recognised mime type (a null one is unsupported); everything else goes to
            // prepareLocalUri with only the URI and duration.
            if (uri.startsWith("http")) {
                // internet photo, audio or video
                if (mimeType != null && mimeType.startsWith("image")) {
                    controller.prepareInternetPhotoUri(uri, mimeType,
                                media.getTitle(),
                                media.getVideoWidth(), media.getVideoHeight());
                } else if (mimeType != null && mimeType.startsWith("audio")) {
                    controller.prepareInternetAudioUri(uri, durationMs, mimeType,
                                media.getTitle(),
                                media.getAlbum(),
                                media.getArtist(),
                                media.getAudioCodec(),
                                media.getAudioChannelCount(),
                                media.getAudioSamplingRate(),
                                media.getAudioBitrate());
                } else if (mimeType != null && mimeType.startsWith("video")) {
                    controller.prepareInternetVideoUri(uri, durationMs, mimeType,
                                media.getTitle(),
                                media.getAudioCodec(), 
                                media.getAudioChannelCount(),
                                media.getAudioSamplingRate(),
                                media.getAudioBitrate(),
                                media.getVideoCodec(), 
                                media.getVideoFrameRate(), 
                                media.getVideoBitrate(),
                                media.getVideoWidth(), media.getVideoHeight());
                } else {
                    // unsupported
                    Log.e(TAG, "Unsupported mime type: " + mimeType);
                    // Unlike the controller's onError path, this path leaves mIsError false, so
                    // onIsPlaying keeps returning the loading value because mIsPrepared is still
                    // false.
                    onDLNAError(mimeType, -1);
                }
            } else {
                // local video, local music or local photo
                controller.prepareLocalUri(uri, durationMs);
            }
            
            Log.v(TAG, "prepareDMR --");
        }
    }

    /**
     * Builds a muted, looping music-stream player on the notification sound so the device holds
     * the music stream during remote playback. Returns null when the context is null or when setup
     * throws; the half-set-up player is then released, so the caller connects without it.
     */
    private MediaPlayer createMediaPlayer() {
        Log.v(TAG, "createMediaPlayer");
        MediaPlayer ret = null;
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "null context, can not MediaPlayer.setDataSource");
        } else {
            ret = new MediaPlayer();
            try {
                ret.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.v(TAG, "onPrepared");
                        // With reflection support, the placeholder is started before the
                        // connection is reported; without it, the player stays prepared but silent
                        // and unstarted.
                        if (AudioManagerHelper.sIsSupportReflection) {
                            MediaPlayer media = getMediaPlayer();
                            // If no player is stored, for example after removeMediaPlayer cleared
                            // it, the callback returns without calling dlnaOnPrepared, so no
                            // connection is reported.
                            if (media == null) {
                                Log.e(TAG, "null media, can not media.start() & notifyConnected");
                                return;
                            }
                            mp.start();
                        }
                        dlnaOnPrepared();
                    }
                });
                // silent looping music stream
                ret.setAudioStreamType(AudioManager.STREAM_MUSIC);
                ret.setLooping(true);
                ret.setVolume(0, 0);
                ret.setDataSource(context, MEDIA_URI);
                
                // The mirror-mode parameter is applied through the reflection helper only when it
                // is supported; setup continues either way.
                if (!MediaPlayerHelper.sIsSupportReflection) {
                    Log.e(TAG, "MediaPlayerHelper.sIsSupportReflection is false, can not set mirror mode");
                } else {
                    MediaPlayerHelper.invoke(ret, MultitaskObserver.KEY_PARAMETER_MIRROR_MODE);
                }
                // Preparation is asynchronous, and its result arrives in onPrepared above, which
                // goes on to report the connection.
                ret.prepareAsync();
                return ret;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "media prepareAsync IOException");
            }
            // Reached only when setup threw: its onPrepared would never fire.
            ret.release();
            ret = null;
        }
        return ret;
    }

    private void removeMediaPlayer() {
        Log.v(TAG, "removeMediaPlayer");
        // Releases and clears the player under the lock, so a later getMediaPlayer in onPrepared
        // sees null.
        synchronized (mLock) {
            if (mMedia != null) {
                mMedia.release();
                mMedia = null;
            }
        }
    }
    
    private void setMediaPlayer(MediaPlayer media) {
        Log.v(TAG, "setMediaPlayer");
        synchronized (mLock) {
            mMedia = media;
        }
    }
    
    private MediaPlayer getMediaPlayer() {
        MediaPlayer ret = null;
        synchronized (mLock) {
            ret = mMedia;
        }
        return ret;
    }

    /**
     * Reached either from the placeholder's onPrepared or directly from the controller's
     * onPrepared when no placeholder exists. It marks the session prepared so that onIsPlaying
     * starts querying the renderer, and then reports the connection.
     */
    private void dlnaOnPrepared() {
        Log.v(TAG, "dlnaOnPrepared");
        mIsPrepared = true;
        notifyConnected();
    }
    
    private void addDLNAController() {
        Log.v(TAG, "addDLNAController");
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "null context, can not addDLNAController");
        } else {
            synchronized (mLock) {
                // Each listener callback below turns a controller event into flag changes,
                // subclass hooks or EventListener notifications.
                mController = new DlnaController(context,
                    new DlnaListener() {

                    @Override
                    public void onDmsListUpdated() {
                        Log.v(TAG, "onDMSListUpdate");
                    }

                    @Override
                    public void onDmrUnavailable() {
                        Log.v(TAG, "onDMRRemoved");
                    }

                    @Override
                    public void onPrepared() {
                        Log.v(TAG, "onDMRPrepared");
                        MediaPlayer media = null;
                        // In photo mode no placeholder is built, so media stays null and the
                        // connection is reported immediately.
                        if (!mIsPhotoMode) {
                            Log.v(TAG, "try to change to MusicStream");
                            media = createMediaPlayer();
                        }
                        Log.v(TAG, "MusicStream setup " + ((media != null) ? "pass" : "fail"));
                        if (media != null) {
                            setMediaPlayer(media);
                        } else {
                            dlnaOnPrepared();
                        }
                    }

                    @Override
                    public void onDmrPlaying(String mimeType) {
                        Log.v(TAG, "onDMRPlayed: " + mimeType);
                        onDLNAPlayed(mimeType);
                        MultitaskRemotePlayer.EventListener listener = getEventListener();
                        if (listener != null) {
                            listener.onPlayed(mimeType);
                        }
                    }

                    @Override
                    public void onDmrStopped(String mimeType) {
                        Log.v(TAG, "onDMRStopped: " + mimeType);
                        String mime = fakeMimeTypeIfNeed(mimeType);
                        MultitaskRemotePlayer.EventListener listener = getEventListener();
                        if (listener != null) {
                            listener.onStopped(mime);
                        }
                    }

                    @Override
                    public void onDmrListUpdated() {
                        Log.v(TAG, "onDMRListUpdate");
                    }

                    @Override
                    public void onError(String mimeType, int errCode) {
                        Log.v(TAG, String.format("onDMRError: %s %d", mimeType, errCode));
                        // Seek errors are dropped completely: mIsError stays unchanged and no
                        // error reaches the subclass.
                        if (errCode == DMCErrorCode.DMC_FEEDBACK_ERROR_UPNP_SEEK_ERROR) {
                            Log.v(TAG, "seek error, ignore");
                            return;
                        }
                        mIsError = true;
                        onDLNAError(mimeType, errCode);
                    }

                    @Override
                    public void onSeekComplete() {
                        Log.v(TAG, "onDMRSeekCompleted");
                        notifySeekCompleted();
                    }

                    @Override
                    public void onPlaybackComplete() {
                        Log.v(TAG, "onDMRPlaybackCompleted");
                        notifyPlaybackCompleted();
                    }

                    @Override
                    public void onRendererCapability(boolean canMute, boolean canSetVolumn, boolean canSeek) {
                        Log.v(TAG, String.format("onDMRCapability: [ %b, %b, %b ]",
                            canMute, canSetVolumn, canSeek));
                        // The capability flags are only logged; the same info notification is sent
                        // whatever their values.
                        notifyInfo(801, 0);
                    }

                    @Override
                    public void onServiceDied() {
                        Log.e(TAG, "onDLNAServiceDied");
                        // A dead service is reported as an "unknown" error with code -1, but
                        // unlike onError it leaves mIsError unchanged.
                        onDLNAError("unknown", -1);
                    }

                    @Override
                    public void onInternetMediaPrepared() {
                        Log.v(TAG, "onDMRVideoBuffering");
                    }

                    @Override
                    public void onLocalPhotoPrepared() {
                        Log.v(TAG, "onDMRPhotoBuffering");
                    }

                });
            }
        }
    }

    private void removeDLNAController() {
        Log.v(TAG, "removeDLNAController");
        // Releases the controller and clears the field under the lock, so getDLNAController
        // returns null afterwards.
        synchronized (mLock) {
            if (mController != null) {
                mController.release();
                mController = null;
            }
        }
    }

    /**
     * Returns a snapshot taken under the lock. It is null before onConnect, after onRelease, or
     * when no context was available, and every caller here checks for that.
     */
    protected DlnaController getDLNAController() {
        DlnaController ret = null;
        synchronized (mLock) {
            ret = mController;
        }
        return ret;
    }

    protected abstract void onDLNARelease();
    
    protected abstract void onDLNAInit();

    protected abstract void onReceiveVolumeChanged(int streamType, int newVol, int oldVol);
    
    protected abstract void onDLNAPlayed(String dmrMimeType);

    protected abstract void onDLNAError(String dmrMimeType, int dlnaError);

    protected abstract void onDLNAStateReset();

    protected String fakeMimeTypeIfNeed(String mimeType) {
        if (mimeType == null && mIsPhotoMode) {
            mimeType = "image/*";
            Log.w(TAG, "fakeMimeTypeIfNeed: " + mimeType);
        }
        return mimeType;
    }
    
    private void addVolumeReceiver() {
        Log.v(TAG, "addVolumeReceiver");
        if (sSupportVolumeControll) {
            Log.v(TAG, "registerReceiver mVolReceiver");
            synchronized (mLock) {
                mVolReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (AudioManagerHelper.VOLUME_CHANGED_ACTION.equals(action)) {
                            // A missing extra defaults to -1.
                            int streamType = intent.getIntExtra(AudioManagerHelper.EXTRA_VOLUME_STREAM_TYPE, -1);
                            int newVol = intent.getIntExtra(AudioManagerHelper.EXTRA_VOLUME_STREAM_VALUE, -1);
                            int oldVol = intent.getIntExtra(AudioManagerHelper.EXTRA_PREV_VOLUME_STREAM_VALUE, -1);
                            Log.d(TAG, String.format("receive VOLUME_CHANGED_ACTION:[ %d, %d, %d ]",
                                streamType, newVol, oldVol));
                            // Only music-stream changes that actually change the level are
                            // forwarded; a broadcast with both old and new values at 5 is dropped.
                            if (streamType == AudioManager.STREAM_MUSIC && newVol != oldVol) {
                                onReceiveVolumeChanged(streamType, newVol, oldVol);
                            }
                        }
                    }
                };
                
                IntentFilter filter = new IntentFilter();
                filter.addAction(AudioManagerHelper.VOLUME_CHANGED_ACTION);
    
                Context context = getContext();
                if (context == null) {
                    Log.e(TAG, "null context, can not registerReceiver mVolReceiver");
                } else {
                    context.registerReceiver(mVolReceiver, filter);
                }
            }
        }
    }

    private void removeVolumeReceiver() {
        Log.v(TAG, "removeVolumeReceiver");
        // The receiver is unregistered only when volume support is on and a context is available;
        // mVolReceiver is then cleared under the lock.
        if (sSupportVolumeControll) {
            Context context = getContext();
            if (context != null) {
                synchronized (mLock) {
                    if (mVolReceiver != null) {
                        Log.v(TAG, "unregisterReceiver mVolReceiver");
                        context.unregisterReceiver(mVolReceiver);
                        mVolReceiver = null;
                    }
                }
            }
        }
    }

}
