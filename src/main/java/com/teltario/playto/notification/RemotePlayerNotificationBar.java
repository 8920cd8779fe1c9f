/*
 * Shows and updates one ongoing notification for remote playback. It uses a custom layout with a
 * thumbnail or default icon, a title and text, a play/pause button and a stop button, both of
 * which send broadcasts. showNotificationForUri posts at once, using the cached frame or the
 * default icon. When no frame is cached, it starts a thumbnail task whose result calls
 * showNotification again. release cancels that task, removes the notification and drops the
 * context and builder. After release, both show methods only log.
 */
package com.teltario.playto.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.playto.R;

public final class RemotePlayerNotificationBar {

    private Context mContext = null;
    private Notification.Builder notificationBuilder = null;
    /**
     * The latest thumbnail load, kept so that a newer request or release can cancel it.
     */
    private RetrieveThumbnailTask thumbnailTask = null;
    /**
     * The last frame shown. Once set, showNotificationForUri reuses it for every later call,
     * whatever the URI, until release or a null showNotification clears it.
     */
    private Bitmap thumbnail = null;

    public RemotePlayerNotificationBar(Context context) {
        Log.v("RemotePlayerNotificationBar", "RemotePlayerNotificationBar.init");
        this.mContext = context;
        notificationBuilder = new Notification.Builder(mContext);
    }

    /**
     * Synchronized with the other instance methods, because the thumbnail task's result also
     * arrives through this method.
     */
    public synchronized final void showNotification(Bitmap thumbnail, String title, String content, boolean isPlaying) {
        if (notificationBuilder == null) {
            Log.e("RemotePlayerNotificationBar", "null mNotificationBuilder, can not show");
            return;
        }

        // A null argument clears the cache, so the next showNotificationForUri starts a new load.
        this.thumbnail = thumbnail;

        final String action_close = "intent.action.com.asus.playto.REMOTEPLAYER_CLOSE";
        Intent actionIntent = new Intent(action_close);
        // All three broadcasts use request code 0, but their actions differ, so each is a distinct
        // PendingIntent. FLAG_UPDATE_CURRENT reuses the existing one for the same action.
        final PendingIntent actionIntentPending = PendingIntent.getBroadcast(mContext, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String action_pause = "intent.action.com.asus.playto.REMOTEPLAYE_PAUSE";
        Intent actionIntentPause = new Intent(action_pause);
        final PendingIntent actionIntentPause_Pending = PendingIntent.getBroadcast(mContext, 0, actionIntentPause, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.multitask_notification);

        // Exactly one of the two icon views is visible: the default icon when there is no frame,
        // otherwise the thumbnail.
        if (thumbnail == null) {
            contentView.setViewVisibility(R.id.icon_default, View.VISIBLE);
            contentView.setViewVisibility(R.id.icon_thumbnail, View.GONE);
        } else {
            contentView.setBitmap(R.id.icon_thumbnail, "setImageBitmap", thumbnail);
            contentView.setViewVisibility(R.id.icon_thumbnail, View.VISIBLE);
            contentView.setViewVisibility(R.id.icon_default, View.GONE);
        }

        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.content, content);

        // The background shows pause while playing and play otherwise, but the click always sends
        // the same pause broadcast.
        contentView.setInt(R.id.pause, "setBackgroundResource", isPlaying ? R.drawable.pause_drawable : R.drawable.play_drawable);
        contentView.setOnClickPendingIntent(R.id.pause, actionIntentPause_Pending);
        contentView.setOnClickPendingIntent(R.id.stop, actionIntentPending);

        contentView.setViewVisibility(R.id.pause, View.VISIBLE);
        contentView.setViewVisibility(R.id.stop, View.VISIBLE);

        final String action_start = "intent.action.com.asus.playto.START_ACTIVITY";
        Intent actionIntent_start = new Intent(action_start);
        final PendingIntent actionIntentPending_start = PendingIntent.getBroadcast(mContext, 0, actionIntent_start, PendingIntent.FLAG_UPDATE_CURRENT);

        // add multitask setting
        notificationBuilder.setContentIntent(actionIntentPending_start);
        notificationBuilder.setSmallIcon(R.drawable.ic_notify_multitask);
        // Ongoing keeps the user from swiping it away; minimum priority keeps it low in the shade.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContent(contentView);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);

        Log.i("RemotePlayerNotificationBar", "NotificationManager.notify");
        NotificationManager notificationManger = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means each call replaces the same notification, and cancelNotification
        // removes it by that same id.
        notificationManger.notify(123, notificationBuilder.build());
    }

    public synchronized final void showNotificationForUri(String mediaURI, String title, String content, boolean isPlaying) {

        if (thumbnail != null) {
            showNotification(thumbnail, title, content, isPlaying);
        } else {
            // Posting the defaults first keeps the text current while the frame loads in the
            // background.
            showNotification(null, title, content, isPlaying); // show defaults first

            // No load without a URI, or after release has cleared the builder.
            if (mediaURI == null || notificationBuilder == null) {
                Log.v("RemotePlayerNotificationBar", "null mediaURI or released, no need to RetrieveThumbnailTask execute");
            } else {
                // A second call before the first task ends cancels the earlier task, so only the
                // newest reposts.
                if (thumbnailTask != null) {
                    thumbnailTask.cancel(true);
                }
                thumbnailTask = new NotificationThumbnailTask(this, title, content, isPlaying);

                Resources res = mContext.getResources();
                int height;
                // Target height is the framework's large-icon height in pixels when that dimen
                // exists. Otherwise it is 64 scaled by display density; for example, density 3.0
                // gives 192 pixels.
                int largeIconId = res.getIdentifier("notification_large_icon_height", "dimen", "android");
                if (largeIconId > 0) {
                    height = res.getDimensionPixelSize(largeIconId);
                } else {
                    height = Math.round(64.0F * res.getDisplayMetrics().density);
                }
                // The URI and the height, boxed as an Integer, become params[0] and params[1] in
                // RetrieveThumbnailTask.
                thumbnailTask.execute(mediaURI, height);
            }
        }
    }

    public synchronized final void release() {
        Log.v("RemotePlayerNotificationBar", "release");
        thumbnail = null;
        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
            thumbnailTask = null;
        }
        // Runs before mContext is cleared, because cancelling needs a context.
        cancelNotification(mContext);
        mContext = null;
        notificationBuilder = null;
    }

    /**
     * Static, so the notification can be removed with any context without an instance.
     */
    public static void cancelNotification(Context context) {
        Log.i("RemotePlayerNotificationBar", "NotificationManager.cancel");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(123);
    }

}
