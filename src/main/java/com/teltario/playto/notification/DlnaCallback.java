/*
 * Translates events from the DLNA controller into DlnaPlayer state changes and listener
 * notifications. Errors other than 9005 mark the prepare as failed, notify listeners and release
 * the player. Playback completion updates the flags, sends a bookmark and reports the change in
 * playing state. On prepare, non-photo media with volume-control support also gets a silent,
 * looping local MediaPlayer on the music stream.
 */
package com.teltario.playto.notification;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

import com.teltario.playto.dlna.DlnaListener;

final class DlnaCallback implements DlnaListener {
    private DlnaPlayer player = null;

    DlnaCallback(DlnaPlayer player) {
        this.player = player;
    }

    @Override
    public final void onRendererCapability(boolean canMute, boolean canSetVolume,
            boolean canSeek) {
        Log.v("DlnaPlayer", String.format("onDMRCapability: [ %b, %b, %b ]",
                canMute, canSetVolume, canSeek));
        // Info 801 is sent on every capability report, whatever the three flags are.
        this.player.notifyInfo(801, 0);
    }

    @Override
    public final void onDmsListUpdated() {
        Log.v("DlnaPlayer", "onDMSListUpdate");
    }

    @Override
    public final void onDmrListUpdated() {
        Log.v("DlnaPlayer", "onDMRListUpdate");
    }

    @Override
    public final void onDmrUnavailable() {
        Log.v("DlnaPlayer", "onDMRRemoved");
    }

    @Override
    public final void onInternetMediaPrepared() {
        Log.v("DlnaPlayer", "onDMRVideoBuffering");
    }

    @Override
    public final void onLocalPhotoPrepared() {
        Log.v("DlnaPlayer", "onDMRPhotoBuffering");
    }

    @Override
    public final void onError(String mimeType, int error) {
        Log.v("DlnaPlayer", String.format("onDMRError: %s %d", mimeType, error));
        // 9005 is only logged; the player keeps its state and stays connected.
        if (error == 9005) {
            Log.v("DlnaPlayer", "seek error, ignore");
        } else {
            // Setting this first makes checkPlaying() return the cached playing flag instead of
            // querying the renderer.
            player.prepareFailed = true;
            PlayerListener listener = this.player.getListener();
            if (null != listener) {
                listener.onError(mimeType, -1);
            }
            this.player.notifyError(800, error);
            // The controller, volume receiver and mute player are all torn down, so later player
            // calls find no controller and only log.
            this.player.onRelease();
        }
    }

    @Override
    public final void onPrepared() {
        Log.v("DlnaPlayer", "onDMRPrepared");

        if (!this.player.photoMode) {
            // Photo mode, or no volume-control support, skips the mute player and leads straight
            // to notifyPrepared() below.
            if (DlnaPlayer.supportVolumeControl) {
                Log.v("DlnaPlayer", "try to change to MusicStream");
                Log.v("DlnaPlayer", "createMediaPlayer");
                Context ctx = this.player.getContext();
                if (null == ctx) {
                    Log.e("DlnaPlayer",
                            "null context, can not MediaPlayer.setDataSource");
                } else {
                    // Created under the player lock, the same lock that onRelease() and
                    // MutePlayerPreparedListener hold when they read or release mutePlayer.
                    synchronized (this.player.mLock) {
                        this.player.mutePlayer = new MediaPlayer();
                        try {
                            this.player.mutePlayer
                                    .setOnPreparedListener(new MutePlayerPreparedListener(
                                            this.player));
                            this.player.mutePlayer
                                    .setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Looping at zero volume keeps an inaudible local player alive on the
                            // music stream until onRelease() releases it.
                            this.player.mutePlayer.setLooping(true);
                            this.player.mutePlayer.setVolume(0f, 0f);
                            this.player.mutePlayer.setDataSource(ctx,
                                    DlnaPlayer.defaultNotificationUri);
                            this.player.mutePlayer.prepareAsync();
                        } catch (IllegalArgumentException e) {
                            // Each failure releases and clears the half-built player, so the check
                            // below falls back to notifying prepared at once.
                            e.printStackTrace();
                            this.player.mutePlayer.release();
                            this.player.mutePlayer = null;
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            this.player.mutePlayer.release();
                            this.player.mutePlayer = null;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            this.player.mutePlayer.release();
                            this.player.mutePlayer = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.player.mutePlayer.release();
                            this.player.mutePlayer = null;
                        }
                    }
                }
            }
        }

        Log.v("DlnaPlayer", "MusicStream setup "
                + ((null != this.player.mutePlayer) ? "pass" : "fail"));
        // with a mute player, MutePlayerPreparedListener reports the prepared state instead
        if (null == this.player.mutePlayer) {
            Log.v("DlnaPlayer", "dlnaOnPrepared");
            this.player.notifyPrepared();
        }
    }

    @Override
    public final void onSeekComplete() {
        Log.v("DlnaPlayer", "onDMRSeekCompleted");
        this.player.notifySeekCompleted();
    }

    @Override
    public final void onPlaybackComplete() {
        Log.v("DlnaPlayer", "onDMRPlaybackCompleted");
        // The flags are set before the bookmark so that sendBookmark() records the full duration
        // as the position; for example, 300 s gives 300000.
        this.player.playbackCompleted = true;
        this.player.playing = false;

        this.player.sendBookmark();
        this.player.notifyPlaybackCompleted();
        this.player.notifyPlayingChanged(this.player.playing);
    }

    @Override
    public final void onServiceDied() {
        Log.e("DlnaPlayer", "onDLNAServiceDied");
        PlayerListener listener = this.player.getListener();
        if (null != listener) {
            listener.onError("unknown", -1);
        }
        // Unlike onError(), this leaves the controller and receiver in place.
        this.player.notifyError(800, -1);
    }

    @Override
    public final void onDmrPlaying(String mimeType) {
        Log.v("DlnaPlayer", "onDMRPlayed: " + mimeType);
        // onPlayed() lets the subclass react before the listener is told.
        this.player.onPlayed();

        PlayerListener listener = this.player.getListener();
        if (null != listener) {
            listener.onPlayed(mimeType);
        }
    }

    @Override
    public final void onDmrStopped(String mimeType) {
        Log.v("DlnaPlayer", "onDMRStopped: " + mimeType);
        mimeType = this.player.fakeMimeTypeIfNeed(mimeType);

        PlayerListener listener = this.player.getListener();
        if (null != listener) {
            listener.onStopped(mimeType);
        }
    }

}
