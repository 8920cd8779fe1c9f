/*
 * Plays a remote media URI on a secondary Display through a VideoPresentation, driving an Android
 * MediaPlayer whose life follows the presentation's surface. onConnect resolves the display and
 * shows the presentation; surfaceCreated then builds the player, binds it to the surface and
 * prepares it asynchronously, and onPrepared reports the connection. On completion the
 * presentation is dismissed but the player is kept, so a later onStart re-adds the presentation
 * and surfaceCreated restores the recorded seek position and resumes. mLock guards the player,
 * display and presentation references, while the playback flags are read and written without it.
 */
package com.teltario.playto.multitask;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.SurfaceHolder;

import java.io.IOException;

public class PresentationPlayer extends MultitaskRemotePlayer {
    private static final String TAG = "PresentationPlayer";

    /**
     * Lock for mMedia, mDisplay and mVideoPresentation only; the flags and positions below are not
     * guarded by it.
     */
    private Object mLock;
    private MediaPlayer mMedia;
    private Display mDisplay;
    private VideoPresentation mVideoPresentation;
    /**
     * Last known playing state, returned by onIsPlaying whenever the live player cannot be
     * trusted.
     */
    private boolean mIsPlaying;
    /**
     * Last live position, returned by onGetCurrentPosition when the player is gone or the display
     * has become invalid.
     */
    private int     mCurrentPositionMs;
    /**
     * Position recorded by onSeekTo while playback is completed; surfaceCreated applies it once
     * the presentation is recreated, then resets it to 0.
     */
    private int     mRestartPositionMs;
    /**
     * Set by onCompletion; while true the player survives surface destruction, onStart re-adds the
     * presentation, seeks are recorded and position reads report 0.
     */
    private boolean mIsPlaybackCompleted;
    /**
     * Set by onStart during the completed state so that surfaceCreated starts playback right after
     * restoring the position.
     */
    private boolean mNeedToStart;

    public PresentationPlayer(Context context, EventListener e) {
        super(context, e);
        mLock                = new Object();
        mMedia               = null;
        mDisplay             = null;
        mVideoPresentation   = null;
        mIsPlaying           = false;
        mCurrentPositionMs   = 0;
        mRestartPositionMs   = 0;
        mIsPlaybackCompleted = false;
        mNeedToStart = false;
    }

    /**
     * Dismisses any current presentation first, so at most one is shown; the callback and
     * presentation are built under the lock and show is called after it is released.
     */
    private void addPresentation(Display disp) {
        removePresentation();

        Log.v(TAG, "addPresentation");

        synchronized (mLock) {
            SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.v(TAG, "surfaceDestroyed ++");

                    // After completion the player is kept for a start on the recreated surface.
                    if (false == mIsPlaybackCompleted)
                        removeMediaPlayer();
                    // The presentation is dismissed in both cases, whether or not the player was
                    // kept.
                    removePresentation();

                    Log.v(TAG, "surfaceDestroyed --");
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.v(TAG, "surfaceCreated");

                    // Without metadata there is no URI to play, so the error is reported and no
                    // player is made.
                    MediaMetaData mediaMetaData = getMediaMetaData();
                    if (null == mediaMetaData) {
                        Log.e(TAG, "surfaceCreated, but null mediaMetaData");
                        notifyPresentationError();
                        return;
                    }

                    Log.v(TAG, "uri = " + mediaMetaData.getURI());

                    Log.v(TAG, "try to setHolder");
                    // The holder goes to the presentation before any player is attached to it.
                    VideoPresentation videoPresentation = getVideoPresentation();
                    if (null != videoPresentation) {
                        Log.v(TAG, "setHolder successful");
                        videoPresentation.setHolder(holder);
                    }
                    else
                        Log.e(TAG, "setHolder fail");

                    MediaPlayer media = getMediaPlayer();
                    if (null == media) {
                        Log.v(TAG, "mMedia = createMediaPlayer()");
                        // The size listener reads the presentation through the lock on each event,
                        // so sizes reach whichever presentation is current at that time.
                        media = createMediaPlayer(mediaMetaData.getURI(), new MediaPlayer.OnVideoSizeChangedListener() {
                            @Override
                            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                Log.v(TAG, String.format("onVideoSizeChanged: %d, %d", width, height));
                                VideoPresentation videoPresentation = getVideoPresentation();
                                if (null != videoPresentation)
                                    videoPresentation.setVideoSize(width, height);
                            }
                        });

                        if (null == media) {
                            Log.e(TAG, "createMediaPlayer fail");
                            notifyPresentationError();
                        }
                        else {
                            Log.v(TAG, "mediaPlayer.setDisplay()");
                            // The surface is bound before prepareAsync so video renders on it; the
                            // prepared result arrives later through onPrepared and
                            // notifyConnected.
                            media.setDisplay(holder);

                            Log.v(TAG, "mediaPlayer.setScreenOnWhilePlaying = true");
                            media.setScreenOnWhilePlaying(true);

                            Log.v(TAG, "mMedia.prepareAsync()");
                            media.prepareAsync();

                            // The player is stored only once preparation has been started, so a
                            // failed creation leaves mMedia null.
                            setMediaPlayer(media);
                        }
                    }
                    else {
                        Log.d(TAG, "mMedia.setDisplay()");
                        // An existing player is only rebound to the new surface and is not
                        // prepared again.
                        media.setDisplay(holder);

                        // presentation was recreated after playback completed: restore position and resume
                        if(mIsPlaybackCompleted == true){
                            mIsPlaybackCompleted = false;
                            // The flag is cleared first because onSeekTo only records a seek while
                            // it is true. Example: a seek to 30000 during completion stored 30000;
                            // here onSeekTo(30000) now calls media.seekTo(30000).
                            onSeekTo(mRestartPositionMs);
                            mRestartPositionMs = 0;
                            if(mNeedToStart == true){
                                mNeedToStart = false;
                                // With the flag already cleared, onStart goes straight to
                                // media.start instead of re-adding the presentation.
                                onStart();
                            }
                        }
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.v(TAG, "surfaceChanged" + String.format("%d.%d.%d",format, width, height));
                }
            };
            mVideoPresentation = new VideoPresentation(mContext, disp, callback);
        }
        mVideoPresentation.show();
    }

    /**
     * Safe to call repeatedly: with no presentation it only logs.
     */
    private void removePresentation() {
        Log.v(TAG, "removePresentation");

        synchronized (mLock) {
            if (null == mVideoPresentation) Log.w(TAG, "skip removePresentation");
            else {
                mVideoPresentation.dismiss();
                mVideoPresentation = null;
            }
        }
    }

    /**
     * The player is reset and released, and mMedia cleared, so later calls see null and take their
     * fallback paths.
     */
    private void removeMediaPlayer() {
        Log.v(TAG, "removeMediaPlayer");

        synchronized (mLock) {
            if (null == mMedia) Log.w(TAG, "skip removeMediaPlayer");
            else {
                Log.v(TAG, "mMedia.setScreenOnWhilePlaying(false)");
                mMedia.setScreenOnWhilePlaying(false);

                Log.v(TAG, "mMedia.reset()");
                mMedia.reset();

                Log.v(TAG, "mMedia.release()");
                mMedia.release();
                mMedia = null;
            }
        }
    }

    /**
     * Lock-guarded accessors, so callbacks and control calls read the same reference under mLock.
     */
    private void setMediaPlayer(MediaPlayer mp) {
        synchronized (mLock) { mMedia = mp; }
    }
    private MediaPlayer getMediaPlayer() {
        synchronized (mLock) { return mMedia; }
    }

    private void setDisplay(Display disp) {
        synchronized (mLock) { mDisplay = disp; }
    }
    private Display getDisplay() {
        synchronized (mLock) { return mDisplay; }
    }

    private VideoPresentation getVideoPresentation() {
        synchronized (mLock) { return mVideoPresentation; }
    }

    /**
     * True only when a display was set and reports itself invalid; a null display counts as valid.
     */
    private boolean isInvalidDisplay() {
        Display disp = getDisplay();
        if (null != disp && !disp.isValid())
            return true;
        return false;
    }

    private void bufferPresentation(boolean isBuffering) {
        VideoPresentation videoPresentation = getVideoPresentation();
        if (null != videoPresentation)
            videoPresentation.bufferingPresentation(isBuffering);
    }

    private void isPlayingPresentation(boolean isPlaying) {
        VideoPresentation videoPresentation = getVideoPresentation();
        if (null != videoPresentation)
            videoPresentation.isPlayingPresentation(isPlaying);
    }

    /**
     * Returns null, the player released, when the data source is rejected, and the caller reports a
     * presentation error.
     * Listeners are attached before reset and setDataSource so no early event is missed.
     */
    private MediaPlayer createMediaPlayer(String uri, MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.v(TAG,"onPrepared");
                notifyConnected();
            }
        });

        // The completed flag is set before the presentation is dismissed, so the surfaceDestroyed
        // handler sees it and keeps the player.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.v(TAG,"onCompletion");
                mIsPlaying = false;
                mIsPlaybackCompleted = true;
                removePresentation();
                notifyPlaybackCompleted();
            }
        });

        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                Log.v(TAG,"onSeekComplete");
                notifySeekCompleted();
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                Log.v(TAG,"onBufferingUpdate: " + percent);
                notifyBuffering(percent);
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e(TAG,"onError[" + what + ", " + extra + "]");
                if (isInvalidDisplay()) {
                    Log.w(TAG, "skip onError, invalid display");
                    return true;
                }

                notifyError(what, extra);
                return true;
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // Rendering start and buffering end clear the buffering indicator and buffering
                // start sets it; every info event is still forwarded.
                switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    bufferPresentation(false);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    bufferPresentation(true);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    bufferPresentation(false);
                    break;
                default:
                    break;
                }

                notifyInfo(what, extra);
                return true;
            }
        });

        mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);

        Log.v(TAG,"mediaPlayer.reset()");
        mediaPlayer.reset();

        Log.v(TAG,"mediaPlayer.setDataSource=" + uri);
        try {
            mediaPlayer.setDataSource(uri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mediaPlayer.release();
            return null;
        } catch (SecurityException e) {
            e.printStackTrace();
            mediaPlayer.release();
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaPlayer.release();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            return null;
        }

        // Mirror mode is applied only when the helper reports reflection support; otherwise the
        // player is returned without it.
        if (!MediaPlayerHelper.sIsSupportReflection)
            Log.e(TAG, "MediaPlayerHelper.sIsSupportReflection is false, can not set mirror mode");
        else
            // switch the player into mirror mode
            MediaPlayerHelper.invoke(mediaPlayer, MultitaskObserver.KEY_PARAMETER_MIRROR_MODE);
        return mediaPlayer;
    }

    protected void notifyPresentationError() {
        Log.v(TAG, "notifyPresentationError");
        EventListener eventListener = getEventListener();
        if (null != eventListener)
            eventListener.onPresentationPlaybackError();
    }

    @Override
    protected boolean onConnect() {
        Log.v(TAG, "onConnect ++");

        // Any previous player and presentation are torn down before the new display is resolved;
        // the result is false only when display metadata is missing.
        onRelease();

        boolean success = false;

        do {
            DisplayMetaData dispMetaData = getDisplayMetaData();
            if (null == dispMetaData) {
                Log.e(TAG, "onConnect, but null dispMetaData");
                break;
            }

            setDisplay(dispMetaData.getDisplay(mContext));
            addPresentation(getDisplay());

            Log.v(TAG, "onConnect --");
            success = true;
        } while(false);

        return success;
    }

    @Override
    protected void onRelease() {
        Log.v(TAG, "onRelease ++");

        // Release is deferred only when mTurnOff is set and the display is invalid; the player and
        // presentation then stay, but the state fields below are still reset.
        boolean releaseLater = false;
        if (mTurnOff == true && isInvalidDisplay() == true)
            releaseLater = true;
        Log.v(TAG, "check releaseLater: " + releaseLater);

        if (releaseLater == false) {
            removeMediaPlayer();
            removePresentation();
        }

        mIsPlaying           = false;
        mCurrentPositionMs   = 0;
        mIsPlaybackCompleted = false;
        mRestartPositionMs   = 0;
        Log.v(TAG, "onRelease --");
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");

        do {
            // After completion the presentation is gone, so start is deferred: the presentation is
            // re-added and surfaceCreated starts playback. mIsPlaying becomes true at once in that
            // path, but not when the player is null.
            if(true == mIsPlaybackCompleted){
                mNeedToStart = true;
                addPresentation(getDisplay());
                break;
            }

            MediaPlayer media = getMediaPlayer();
            if (null == media) {
                Log.e(TAG, "onStart, but null media");
                return;
            }

            bufferPresentation(false);
            isPlayingPresentation(true);
            media.start();

        } while(false);
        mIsPlaying = true;
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");

        MediaPlayer media = getMediaPlayer();
        if (null == media) {
            Log.e(TAG, "onPause, but null media");
            return;
        }

        mIsPlaying = false;
        isPlayingPresentation(false);
        media.pause();
    }

    @Override
    protected void onSeekTo(int msec) {
        Log.v(TAG, "onSeekTo: " + msec);

        MediaPlayer media = getMediaPlayer();
        if (null == media) {
            Log.e(TAG, "onSeekTo, but null media");
            return;
        }

        // During the completed state the seek is only recorded for surfaceCreated to apply; the
        // log shows the value being replaced.
        if(true == mIsPlaybackCompleted) {
            Log.w(TAG, "record seekTo, mRestartPositionMs=" + mRestartPositionMs);
            mRestartPositionMs = msec;
        }else {
            media.seekTo(msec);
        }
    }

    @Override
    protected boolean onIsPlaying() {
        // Checks run in order: no player, a stopped player on an invalid display, then the
        // completed state each return the cached value; only the final live result is not cached.
        MediaPlayer media = getMediaPlayer();
        if (null == media) {
            Log.e(TAG, "null media, we use the previous isPlaying: " + mIsPlaying);
            return mIsPlaying;
        }

        boolean isPlaying = media.isPlaying();
        if (false == isPlaying && true == isInvalidDisplay()) {
            Log.e(TAG, "invalid display, we use the previous isPlaying: " + mIsPlaying);
            return mIsPlaying;
        }

        if(mIsPlaybackCompleted == true) {
            Log.e(TAG, "playbackcompleted and preparing, we use the previous isPlaying: " + mIsPlaying);
            return mIsPlaying;
        }

        return isPlaying;
    }

    @Override
    protected int onGetCurrentPosition() {
        MediaPlayer media = getMediaPlayer();
        if (null == media) {
            Log.e(TAG, "null media, we use the previous positionMs: " + mCurrentPositionMs);
            return mCurrentPositionMs;
        }

        // A position of 0 on an invalid display returns the cached value, and the completed state
        // reports 0; only a plain live read updates the cache. Example: cache 5000, live 0,
        // invalid display gives 5000.
        int positionMs = media.getCurrentPosition();
        if (0 == positionMs && true == isInvalidDisplay()) {
            Log.e(TAG, "invalid display, we use the previous positionMs:" + mCurrentPositionMs);
            return mCurrentPositionMs;
        }

        if(true == mIsPlaybackCompleted){
            return 0;
        }

        mCurrentPositionMs = positionMs;
        return mCurrentPositionMs;
    }

    @Override
    protected void onStop() {
        // Stop only logs; teardown happens through onRelease.
        Log.e(TAG, "onStop");
    }
}
