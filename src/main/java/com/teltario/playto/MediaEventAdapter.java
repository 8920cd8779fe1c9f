/*
 * Turns playback events into PlayToService actions. Play, stop and error events send client events
 * through static helpers on the service. A permission denial posts an empty message to the
 * service's handler, and a volume change shows a toast.
 */
package com.teltario.playto;

import android.util.Log;
import android.widget.Toast;

import com.teltario.playto.notification.PlaybackCallback;

final class MediaEventAdapter
  implements PlaybackCallback
{
  private long mLastToastTime;
  private PlayToService mService;
  private Toast mToast;

  MediaEventAdapter(PlayToService service)
  {
    this.mService = service;
    this.mLastToastTime = 0L;
    this.mToast = null;
  }

  @Override
  public final void onPlayed()
  {
    Log.i("PlayToService", "onPhotoPlayed");
    PlayToService.sendClientEvent103(this.mService);
  }

  @Override
  public final void onStopped()
  {
    Log.i("PlayToService", "onPhotoStopped");
    PlayToService.sendClientEvent104(this.mService);
  }

  @Override
  public final void onMusicVolumeAdjusted()
  {
    Log.i("PlayToService", "onMusicVolumeAdjusted");
    // Created on the first volume event and reused for later ones.
    if (this.mToast == null)
      this.mToast = Toast.makeText(this.mService.mContext, R.string.dmr_not_support_volume_adjust, Toast.LENGTH_LONG);
    // Shows at most once per second. If the toast was last shown at time t, an event at t+600 ms
    // shows nothing and one at t+1200 ms shows it again.
    if (System.currentTimeMillis() > 1000L + this.mLastToastTime)
    {
      this.mToast.show();
      this.mLastToastTime = System.currentTimeMillis();
    }
  }

  @Override
  public final void onPermissionDenied()
  {
    Log.i("PlayToService", "onPermissionDenied");
    this.mService.messageHandler.sendEmptyMessage(12);
  }

  @Override
  public final void onPlaybackError(int errorCode)
  {
    Log.i("PlayToService", "onPhotoError: " + errorCode);
    PlayToService.sendClientEvent102(this.mService);
  }
}
