/*
 * Extends the DLNA player with a mode in which wireless display mirroring is paused while a
 * renderer plays. When DLNA starts it records the music stream's output device and volume, pauses
 * mirroring through the reflection helper and polls for an output change. When DLNA is released it
 * restores the recorded volumes the same way and resumes mirroring. Separately, the music stream
 * volume is pushed to the renderer on start, on first playback and on each volume change, scaled
 * to 0 to 100. onDLNAStateReset clears the one-shot flags, and a playback error is reported to the
 * listener in place of a disconnect.
 */
package com.teltario.playto.multitask;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Handler;

import com.teltario.playto.dlna.DlnaController;

/**
 * A media player utility (AMD mode) for dynamic multi-task.
 */
public class AmdPlayer extends DlnaPlayer {
  private static final String TAG = "AmdPlayer";

  /**
   * With this constant true, pausing depends only on the helper having found the vendor methods.
   */
  private static final boolean sSupportMiracastPause = true;
  /**
   * Caps the retries of each output-change poll: a first check at 200 ms, then up to 100 retries
   * 500 ms apart, so the last check runs about 50.2 seconds after the poll starts.
   */
  private static final int sSyncVolumeMaxTimes = 100;

  private DisplayManager mDisplayManager = null;

  /**
   * Device codes and volumes recorded across the pause/resume switch; -1 means nothing is
   * recorded, and dlnaSyncRemoteFromLocalVolume restores only when mLocalVolume is set.
   */
  private int mLocalDevice  = -1;
  private int mLocalVolume  = -1;
  private int mRemoteDevice = -1;
  private int mRemoteVolume = -1;
  private int mSyncVolumeCurTimes = 0;
  private Handler mSyncVolumeHandler = null;
  private Runnable mSyncLocalToRemoteVolumeRunnable = null;
  private Runnable mSyncRemoteFromLocalVolumeRunnable = null;

  private boolean mIsMiracastPaused = false;

  /**
   * One-shot guards so the start and first-play volume pushes happen once per session, until
   * onDLNAStateReset clears them.
   */
  private boolean mVolumeSyncedOnStart = false;
  private boolean mVolumeSyncedOnPlayed = false;

  public AmdPlayer(Context appContext, MultitaskRemotePlayer.EventListener eventListener) {
    super(appContext, eventListener);
    Log.v(TAG, "AmdPlayer.init");

    // The no-argument Handler binds to the constructing thread's looper, so the player must be
    // built on a looper thread, and the polls run there.
    mSyncVolumeHandler = new Handler();
    mDisplayManager = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
  }

  protected void onStart() {
    Log.v(TAG, "onStart");
    super.onStart();

    if (!mVolumeSyncedOnStart) {
      Log.v(TAG, "trigger syncDlnaVolumeFromStream");
      syncDlnaVolumeFromStream(AudioManager.STREAM_MUSIC);
      mVolumeSyncedOnStart = true;
    }
  }

  protected void onDLNAInit() {
    Log.v(TAG, "onDLNAInit");
    miracastPause();
  }

  protected void onDLNARelease() {
    Log.v(TAG, "onDLNARelease");
    miracastResume();
  }

  protected void onReceiveVolumeChanged(int streamType, int volumeValue, int oldVolumeValue) {
    Log.v(TAG, String.format("onReceiveVolumeChanged: %d, %d, %d", streamType, volumeValue, oldVolumeValue));
    // A change on any stream triggers a push, scaled from that stream's own range.
    syncDlnaVolumeFromStream(streamType);
  }

  protected void onDLNAPlayed(String mimeType) {
    Log.v(TAG, "onDLNAPlayed: " + mimeType);
    if (!mVolumeSyncedOnPlayed) {
      Log.v(TAG, "trigger syncDlnaVolumeFromStream");
      syncDlnaVolumeFromStream(AudioManager.STREAM_MUSIC);
      mVolumeSyncedOnPlayed = true;
    }
  }

  protected void onDLNAError(String mimeType, int err) {
    Log.v(TAG, String.format("onDLNAError: %s %d", mimeType, err));

    notifyAMDPlaybackError();
  }

  protected void onDLNAStateReset() {
    Log.v(TAG, "onDLNAStateReset");

    // Clearing the paused flag means a later onDLNARelease will not resume mirroring.
    mIsMiracastPaused = false;
    mVolumeSyncedOnStart = false;
    mVolumeSyncedOnPlayed = false;
  }

  private void notifyAMDPlaybackError() {
    Log.v(TAG, "notifyAMDPlaybackError");

    // suppress the disconnected event, the listener handles the error instead
    mDonotNotifyDisconnect = true;

    MultitaskRemotePlayer.EventListener eventListener = getEventListener();
    if (eventListener != null) {
      eventListener.onAMDPlaybackError();
    }
  }

  private void miracastPause() {
    Log.v(TAG, "miracastPause");

    // Pauses only when all three vendor methods resolved; otherwise no volume tracking starts, and
    // miracastResume stays a no-op because the flag is never set.
    if (sSupportMiracastPause && AsusDisplayManagerHelper.sIsSupportUUIDMethod) {
      dlnaSyncLocalToRemoteVolume(); // should be before pauseWifiDisplay

      Log.d(TAG, "AMD mode: pauseWifiDisplay");
      AsusDisplayManagerHelper.pauseWifiDisplay(mDisplayManager);
      mIsMiracastPaused = true;
    }
  }

  private void miracastResume() {
    Log.v(TAG, "miracastResume");

    // Guarded by the flag from miracastPause, so a resume pairs only with a pause that actually
    // ran.
    if (sSupportMiracastPause && mIsMiracastPaused) {
      dlnaSyncRemoteFromLocalVolume(); // should be before resumeWifiDisplay

      Log.d(TAG, "AMD mode: resumeWifiDisplay");
      AsusDisplayManagerHelper.resumeWifiDisplay(mDisplayManager);
      mIsMiracastPaused = false;
    }
  }

  private void syncDlnaVolumeFromStream(int streamType) {
    Log.v(TAG, "syncDlnaVolumeFromStream");

    // Returns without pushing when either the controller or the audio manager is missing.
    DlnaController controller = getDLNAController();
    if (controller == null) {
      Log.e(TAG, "null controller, can not syncDlnaVolumeFromStream");
      return;
    }

    if (mAudioManager == null) {
      Log.e(TAG, "null mAudioManager, can not syncDlnaVolumeFromStream");
      return;
    }

    int curVolume = mAudioManager.getStreamVolume(streamType);
    int maxVolume = mAudioManager.getStreamMaxVolume(streamType);
    // Example: current 7 of max 15 gives 100*7/15 = 46.67, which rounds to 47.
    int dlnaVolume = Math.round(100.0f * curVolume / maxVolume); // scale to 0~100

    Log.v(TAG, String.format("syncDlnaVolumeFromStream(%d): %d", streamType, dlnaVolume));

    controller.setVolume(dlnaVolume);
  }

  private void syncDeviceVolume(int streamType, int volume) {
    // Uses flags 0, so no volume panel or sound accompanies the change.
    Log.v(TAG, "syncDeviceVolume: " + volume);

    if (mAudioManager == null) {
      Log.e(TAG, "null mAudioManager, can not syncDeviceVolume");
      return;
    }

    // STREAM_MUSIC controls the media playback volume
    mAudioManager.setStreamVolume(streamType, volume, 0);
  }

  // when AMD mode DLNA starts. synchronize the volume (local to remote).
  private void dlnaSyncLocalToRemoteVolume() {
    Log.v(TAG, "dlnaSyncLocalToRemoteVolume");

    // Cancels any poll still queued from an earlier pause or resume, so the new poll is the only
    // one running.
    removeSyncVolumeRunnables();

    synchronized(mLock) {
      mSyncLocalToRemoteVolumeRunnable = new Runnable() {
        @Override
        public void run() {
          Log.v(TAG, "mSyncLocalToRemoteVolumeRunnable.run");

          synchronized(mLock) {
            if (mSyncLocalToRemoteVolumeRunnable == null) {
              Log.e(TAG, "null mSyncLocalToRemoteVolumeRunnable, can not mSyncLocalToRemoteVolumeRunnable");
            } else {
              int device = AudioManagerHelper.getDevicesForStream(mAudioManager, AudioManager.STREAM_MUSIC);
              int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

              Log.v(TAG, String.format("getVolumeFromStream: device = %d, volume = %d", device, volume));

              // if the audio output changed, put back the volume recorded before
              // pausing and remember the new output with its volume
              if (mRemoteDevice != device) {
                // Example: device A was recorded at volume 8; the output moves to B, which reads
                // 3, so the stream is set back to 8 and B with 3 is kept for the resume.
                Log.d(TAG, String.format("audio output changed, reset the local volume: %d -> %d", volume, mRemoteVolume));
                syncDeviceVolume(AudioManager.STREAM_MUSIC, mRemoteVolume);
                mRemoteVolume = -1;
                mLocalDevice = device;
                mLocalVolume = volume;
              } else if (mSyncVolumeCurTimes < sSyncVolumeMaxTimes) {
                mSyncVolumeCurTimes ++;
                mSyncVolumeHandler.postDelayed(mSyncLocalToRemoteVolumeRunnable, 500);
              } else {
                Log.e(TAG, "abandon mSyncLocalToRemoteVolumeRunnable");
              }
            }
          }
        }
      };

      int device = AudioManagerHelper.getDevicesForStream(mAudioManager, AudioManager.STREAM_MUSIC);
      int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

      Log.v(TAG, String.format("getVolumeFromStream: device = %d, volume = %d", device, volume));

      // record the current output as the remote one
      mLocalDevice  = -1;
      mRemoteDevice = device;
      mLocalVolume  = -1;
      mRemoteVolume = volume;

      // poll until the audio output changes
      mSyncVolumeCurTimes = 0;
      // The first check runs 200 ms after the pause; the runnable reposts itself at 500 ms until
      // the device differs or the cap is reached.
      mSyncVolumeHandler.postDelayed(mSyncLocalToRemoteVolumeRunnable, 200);
    }
  }

  // when AMD mode DLNA stops. synchronize the volume (remote to local).
  private void dlnaSyncRemoteFromLocalVolume() {
    Log.v(TAG, "dlnaSyncRemoteFromLocalVolume");

    removeSyncVolumeRunnables();

    synchronized(mLock) {
      // Nothing is restored unless a pause poll saw the output change, and in that case no resume
      // poll is started either.
      if (mLocalVolume == -1) {
        // no local volume recorded, nothing to restore
      } else {
        int device = AudioManagerHelper.getDevicesForStream(mAudioManager, AudioManager.STREAM_MUSIC);
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        Log.v(TAG, String.format("getVolumeFromStream: device = %d, volume = %d", device, volume));

        // if the audio output is unchanged, replace the remote setting
        // with the recorded local setting
        if (mLocalDevice == device) {
          // Continuing the example: if the output is still B, the stream goes back to 3, and the
          // value read before that (say 8, left from playback) becomes mRemoteVolume for the
          // switch away from B.
          Log.d(TAG, String.format("audio output ready to change, restore the local volume: %d -> %d", volume, mLocalVolume));
          syncDeviceVolume(AudioManager.STREAM_MUSIC, mLocalVolume);
          mLocalVolume = -1;
        } else {
          Log.e(TAG, "local device != current device, we won't restore the local volume");
        }

        mRemoteDevice = device;
        mRemoteVolume = volume;
        mSyncRemoteFromLocalVolumeRunnable = new Runnable() {
          @Override
          public void run() {
            Log.v(TAG, "mSyncRemoteFromLocalVolumeRunnable.run");

            synchronized(mLock) {
              if (mSyncRemoteFromLocalVolumeRunnable == null) {
                Log.e(TAG, "null mSyncRemoteFromLocalVolumeRunnable, can not mSyncRemoteFromLocalVolumeRunnable");
              } else {
                int device = AudioManagerHelper.getDevicesForStream(mAudioManager, AudioManager.STREAM_MUSIC);
                int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                Log.v(TAG, String.format("getVolumeFromStream: device = %d, volume = %d", device, volume));

                // if the audio output changed, put back the volume recorded before resuming
                if (mRemoteDevice != device) {
                  // When the output leaves the recorded device, the stream takes the saved level;
                  // otherwise the poll retries until the cap.
                  Log.d(TAG, String.format("audio output changed, reset the remote volume: %d -> %d", volume, mRemoteVolume));
                  syncDeviceVolume(AudioManager.STREAM_MUSIC, mRemoteVolume);
                  mRemoteVolume = -1;
                } else if (mSyncVolumeCurTimes < sSyncVolumeMaxTimes) {
                  mSyncVolumeCurTimes ++;
                  mSyncVolumeHandler.postDelayed(mSyncRemoteFromLocalVolumeRunnable, 500);
                } else {
                  Log.e(TAG, "abandon mSyncRemoteFromLocalVolumeRunnable");
                }
              }
            }
          }
        };

        // poll until the audio output changes
        mSyncVolumeCurTimes = 0;
        mSyncVolumeHandler.postDelayed(mSyncRemoteFromLocalVolumeRunnable, 200);
      }
    }
  }

  private void removeSyncVolumeRunnables() {
    Log.v(TAG, "removeSyncVolumeRunnables");

    synchronized(mLock) {
      // Fields are nulled after removal so that a run already waiting on the lock sees null and
      // stops instead of reposting.
      if (mSyncLocalToRemoteVolumeRunnable != null) {
        mSyncVolumeHandler.removeCallbacks(mSyncLocalToRemoteVolumeRunnable);
        mSyncLocalToRemoteVolumeRunnable = null;
      }

      if (mSyncRemoteFromLocalVolumeRunnable != null) {
        mSyncVolumeHandler.removeCallbacks(mSyncRemoteFromLocalVolumeRunnable);
        mSyncRemoteFromLocalVolumeRunnable = null;
      }
    }
  }
}
