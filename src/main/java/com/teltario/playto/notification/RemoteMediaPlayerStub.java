/*
 * Runs remote player commands that arrive through RemoteMediaPlayerBase.invoke as numeric function
 * codes on the service's current player. It first checks that it is still the service's current
 * stub and that a player exists. Code 100 loads a media id: it checks storage permission, reads
 * the metadata and then connects, or shows a subtitle dialog for video. Codes 109 and 110 add or
 * remove the notification bar and its timing. Query codes return a new Bundle; every other code
 * returns null.
 */
package com.teltario.playto.notification;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.teltario.playto.PlayToConfig;
import com.teltario.playto.export.RemoteMediaPlayerBase;
import com.teltario.playto.multitask.DisplayMetaData;
import com.teltario.playto.multitask.Utils;

final class RemoteMediaPlayerStub extends RemoteMediaPlayerBase {
    private static final String TAG = "MultitaskService";
    final MultitaskService service;

    RemoteMediaPlayerStub(MultitaskService service) {
        super();
        this.service = service;
    }

    @Override
    public final Bundle invoke(int function, Bundle data) {
        final MultitaskRemotePlayer remotePlayer;
        Bundle result = null;

        // createRemotePlayer replaces mRemoteStub on each call, so a stub from an earlier session
        // returns null for every function.
        if (!service.mRemoteStub.equals(this)) {
            Log.e(TAG, "RemoteMediaPlayerStub is out of date");
            return null;
        }

        remotePlayer = service.getRemotePlayer();
        if (remotePlayer == null) {
            Log.e(TAG, "RemotePlayer is null");
            return null;
        }

        switch (function) {
            case 100:
                Log.v(TAG, "KEY_PLAYER_FUNC_PREPAREDATASOURCE");
                if(service.mContext == null) {
                    Log.e(TAG, "context is null");
                    break;
                }
                // Storage access is checked before reading the file; on denial the client is told
                // and the player is marked completed instead of loading anything.
                int hasReadExtPermission = ActivityCompat.checkSelfPermission(service.mContext,
                        "android.permission.READ_EXTERNAL_STORAGE");
                if (hasReadExtPermission != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "No permission for READ_EXTERNAL_STORAGE");
                    PlaybackCallback callback = service.getCallback();
                    if (callback != null)
                        callback.onPermissionDenied();
                    remotePlayer.notifyPlaybackCompleted();
                    break;
                }
                // The player is reset even when data is null, leaving it with nothing loaded.
                remotePlayer.reset();
                if (data != null) {
                    String id = data
                            .getString("key_bundle_string");
                    // The id is resolved to a file path, and the metadata is then read from that
                    // file.
                    String dataSource = Utils.getPath(service.mContext, id);
                    Parcel metaDataParcel = MultitaskService.retrieveMetadata(id,
                            dataSource);
                    if (metaDataParcel != null) {
                        final MediaMetaData mediaMetaData = MediaMetaData
                                .fromParcel(metaDataParcel);
                        service.reportMediaAnalytics(mediaMetaData);

                        final DisplayMetaData dmd = service
                                .getDisplayMetaData();
                        // Without display metadata, the WFD_SINK type name is used to look up the
                        // "don't show again" setting.
                        final String defaultMode = DisplayMetaData
                                .getTypeName(DisplayMetaData.WFD_SINK);
                        final String dmdMode = (dmd != null) ? dmd
                                .getTypeName() : defaultMode;
                        boolean isDontShow = PlayToConfig
                                .isSubtitleDialogChecked(service.mContext, dmdMode);
                        boolean isVideo = mediaMetaData.getMimeType()
                                .startsWith("video");
                        Log.v(TAG, "check DontShowAgain: " + isDontShow);
                        Log.v(TAG, "check isVideo: " + isVideo);

                        // Non-video media, or video with the setting checked, connects right away.
                        // Other video shows the subtitle dialog, and StubDismissListener connects
                        // when the dialog is dismissed.
                        if (isDontShow || !isVideo) {
                            remotePlayer.connect(dmd, mediaMetaData);
                        } else {
                            // The old dialog is released and cleared first, so the lookup below
                            // normally finds none and a new dialog is built for this media.
                            service.removeAlertDialog();
                            AlertSubtitleDialog alertDialog = service.getAlertDialog();
                            if (alertDialog == null) {
                                alertDialog = new AlertSubtitleDialog(service.mContext,
                                        mediaMetaData, dmd, new StubDismissListener(this));
                            }
                            service.setAlertDialog(alertDialog);
                            alertDialog.show();
                        }
                    } else {
                        // Metadata could not be read (bad source or no MIME type), so the player
                        // reports error 801.
                        remotePlayer.notifyError(801, -1);
                    }
                }
                break;
            case 101:
                Log.v(TAG, "KEY_PLAYER_FUNC_START");
                remotePlayer.start();
                break;
            case 102:
                Log.v(TAG, "KEY_PLAYER_FUNC_PAUSE");
                remotePlayer.pause();
                break;
            case 103:
                Log.v(TAG, "KEY_PLAYER_FUNC_RELEASE");
                // Removes the player, notification bar and dialog; this stub stays in mRemoteStub,
                // but later calls return null because the player is gone.
                service.removeRemotePlayer();
                break;
            case 104:
                Log.v(TAG, "KEY_PLAYER_FUNC_SEEKTO");
                // Without data no seek happens; the target is read from key_bundle_int_extra.
                if (data != null)
                    remotePlayer.seekTo(data
                            .getInt("key_bundle_int_extra"));
                break;
            case 105:
                Log.v(TAG, "KEY_PLAYER_FUNC_GETCURRENTPOSITION");
                result = new Bundle();
                result.putInt("key_bundle_int_extra",
                        remotePlayer.getCurrentPosition());
                break;
            case 106:
                Log.v(TAG, "KEY_PLAYER_FUNC_GETDURATION");
                result = new Bundle();
                result.putInt("key_bundle_int_extra",
                        remotePlayer.getDuration());
                break;
            case 107:
                Log.v(TAG, "KEY_PLAYER_FUNC_ISPLAYING");
                result = new Bundle();
                result.putBoolean("key_bundle_boolean",
                        remotePlayer.isPlaying());
                break;
            case 108:
                Log.v(TAG, "KEY_PLAYER_FUNC_SETLISTENER");
                remotePlayer.setCallbackFromBundle(data);
                break;
            case 109:
                Log.v(TAG, "KEY_PLAYER_FUNC_SHOWNOTIFICATION");
                if (data != null) {
                    service.mHookPackage = data
                            .getString("key_bundle_string_hookpackage");
                    service.mHookClass = data
                            .getString("key_bundle_string_hookclass");
                }
                Log.v(TAG, "addNotificationBar");
                // The start time is zeroed before removing the old bar, so the old bar sends no
                // timing. A new bar and start time are set only when the player has a media URI;
                // otherwise updateNotificationBar logs and returns.
                service.mNotificationTime = 0;
                service.removeNotificationBar();
                if (service.getRemotePlayer().getMediaUri() != null) {
                    service.mNotificationBar = new RemotePlayerNotificationBar(service.mContext);
                    service.mNotificationTime = System.currentTimeMillis();
                }
                service.updateNotificationBar();
                break;
            case 110:
                Log.v(TAG, "KEY_PLAYER_FUNC_HIDENOTIFICATION");
                service.mHookPackage = null;
                service.mHookClass = null;
                service.removeNotificationBar();
                break;
            // Unknown function codes do nothing and return null.
            default:
                break;
        }
        return result;
    }
}
