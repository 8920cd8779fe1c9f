/*
 * Reacts to broadcasts registered by MultitaskService.initialize and acts on the service's current
 * player. A presentation shown by another process removes the player. Screen-off and user-present
 * mark and refresh the notification bar through mIsScreenOff. The start-activity action opens the
 * current media in a viewer activity, and the close and pause actions remove the player or toggle
 * play and pause. The player is read once per broadcast before dispatch.
 */
package com.teltario.playto.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

final class RemotePlayerReceiver extends BroadcastReceiver {
    private static final String TAG = "MultitaskService.RemotePlayerBroadcastReceiver";
    private MultitaskService service;

    RemotePlayerReceiver(MultitaskService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v(TAG, "onReceive: " + action);

        final MultitaskRemotePlayer remotePlayer = service.getRemotePlayer();

        if (action.equals("android.app.presentation.action.PRESENTATION_SHOW")) {
            int pid = android.os.Process.myPid();
            // A missing PID extra defaults to this process's PID, so the broadcast counts as this
            // process's own and is ignored.
            if (intent.getIntExtra("android.app.presentation.key.PID", pid) != pid) {
                service.removeRemotePlayer();
            }
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            if (remotePlayer == null) {
                Log.w(TAG, "null remotePlayer, skip ACTION_SCREEN_OFF");
            } else if (remotePlayer instanceof DlnaPlayer) {
                Log.w(TAG, "DLNAPlayer, skip ACTION_SCREEN_OFF");
            } else {
                Log.v(TAG, "backup MediaMetaData ...");
                service.mIsScreenOff = true;
                Log.v("MultitaskRemotePlayer", "screenOff");
                service.updateNotificationBar();
            }
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            if (remotePlayer == null) {
                Log.w(TAG, "null remotePlayer, skip ACTION_USER_PRESENT");
            } else if (!service.mIsScreenOff) {
                Log.w(TAG, "skip ACTION_SCREEN_ON, mIsScreenOff=false");
            } else {
                service.mIsScreenOff = false;
                Log.v("MultitaskRemotePlayer", "screenOn");
                service.updateNotificationBar();
            }
        } else if (action.equals("intent.action.com.asus.playto.START_ACTIVITY")) {
            Log.v(TAG, "null mHookIntent, search movieClassName...");
            if (remotePlayer == null) {
                Log.e(TAG, "ACTION_START_ACTIVITY fail, null remotePlayer");
                return;
            }
            MediaMetaData mediaMetaData = remotePlayer.getMedia();
            if (mediaMetaData == null) {
                Log.e(TAG, "ACTION_START_ACTIVITY fail, null mediaMetaData");
                return;
            }
            String filePath = mediaMetaData.getPath();
            if (filePath == null) {
                Log.e(TAG, "ACTION_START_ACTIVITY fail, null path");
                return;
            }

            String hookPackage = service.mHookPackage;
            String hookClass = service.mHookClass;
            String defaultGalleryPkg = "com.teltario.gallery";
            String defaultGalleryActivitiy = "com.teltario.gallery.app.EPhotoActivity";
            // Each hook value falls back separately, so a set package can be paired with the
            // default activity class.
            if (hookPackage == null) {
                Log.v(TAG, "null mHookPkgName, use candicate: com.teltario.ephoto");
                hookPackage = defaultGalleryPkg;
            }
            if (hookClass == null) {
                Log.v(TAG, "null mHookClassName, use candicate: com.teltario.ephoto.app.MovieActivity");
                hookClass = defaultGalleryActivitiy;
            }

            Intent startMovieActivity = new Intent(Intent.ACTION_VIEW);
            startMovieActivity.setDataAndType(
                    Uri.parse(service.getUriAsUser(service.mContext, filePath)), "video/*");
            startMovieActivity.setClassName(hookPackage, hookClass);
            // The context here is not an activity, and Android requires a new task to start an
            // activity from it.
            startMovieActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.mContext.startActivity(startMovieActivity);
        } else if (action.equals("intent.action.com.asus.playto.REMOTEPLAYER_CLOSE")) {
            if (remotePlayer == null) {
                Log.w(TAG, "skip ACTION_REMOTEPLAYER_CLOSE");
            } else {
                service.removeRemotePlayer();
            }
        } else if (action.equals("intent.action.com.asus.playto.REMOTEPLAYE_PAUSE")) {
            if (remotePlayer == null) {
                Log.w(TAG, "skip ACTION_REMOTEPLAYER_CLOSE");
            } else {
                final MultitaskRemotePlayer player = service.getRemotePlayer();
                if (player == null) {
                    Log.e("MultitaskService", "triggerRemotePlayerPause fail, null remotePlayer");
                    return;
                }
                // Toggles playback, then refreshes the bar so it shows the new state.
                if (player.isPlaying())
                    player.pause();
                else
                    player.start();
                service.updateNotificationBar();
            }
        }
    }
}
