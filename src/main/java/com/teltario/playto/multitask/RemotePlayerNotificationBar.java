/*
 * Shows and updates a single ongoing notification for the remote player under one fixed id. The
 * full variant has a thumbnail plus play/pause and close buttons that send broadcast intents; the
 * minimal variant has only title and display name at minimum priority. All variants reuse one
 * Notification.Builder. The URI variant posts a placeholder at once, loads a thumbnail through
 * RetrieveThumbnailTask and reposts when it arrives, caching it for later calls. release cancels
 * the task and the notification and clears the context and builder, after which each show method
 * logs and returns.
 */
package com.teltario.playto.multitask;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.playto.R;

public class RemotePlayerNotificationBar {

    /**
     * A fixed id, so each post replaces the same notification and cancel removes it.
     */
    private static final int REMOTE_PLAYER_ID = 123;
    private static final String TAG = "RemotePlayerNotificationBar";

    private Context mContext;
    private Notification.Builder mNotificationBuilder;
    private RetrieveThumbnailTask mTask;
    /**
     * Cached by the bitmap show method; the cache is not tied to a URI and is cleared by release
     * or by a post with a null bitmap.
     */
    private Bitmap mThumbnail;

    public RemotePlayerNotificationBar(Context context) {
        Log.v(TAG, "RemotePlayerNotificationBar.init");

        mContext = null;
        mNotificationBuilder = null;
        mTask = null;
        mThumbnail = null;

        mContext = context;
        mNotificationBuilder = new Notification.Builder(context);
    }

    /**
     * Synchronized with the show methods; the notification is cancelled while the context is still
     * set, and the builder is nulled so later show calls bail out.
     */
    synchronized public void release() {
        Log.v(TAG, "release");

        mThumbnail = null;

        if (null != mTask) {
            mTask.cancel(true);
            mTask = null;
        }

        RemotePlayerNotificationBar.cancel(mContext);

        mContext = null;
        mNotificationBuilder = null;
    }

    private static void show(Context context, Notification.Builder builder) {
        Log.i(TAG, "NotificationManager.notify");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(REMOTE_PLAYER_ID, builder.build());
    }

    public static void cancel(Context context) {
        Log.i(TAG, "NotificationManager.cancel");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(REMOTE_PLAYER_ID);
    }

    /**
     * Example: a first call with a URI and no cache posts the default icon, then starts a task
     * sized to the icon height; onPostExecute posts again with the bitmap, which caches it, and
     * the next call reuses it. A null result leaves the default icon.
     */
    synchronized public void show(final String mediaURI, final String mediaName, final String dispName, final boolean isPlaying) {
        do {
            if (null == mNotificationBuilder) {
                Log.e(TAG, "null mNotificationBuilder, can not show");
                break;
            }

            if (null != mThumbnail) {
                show(mThumbnail, mediaName, dispName, isPlaying);
                break;
            }

            // The placeholder post also clears the cached thumbnail.
            show((Bitmap)null, mediaName, dispName, isPlaying);

            if (null == mediaURI) {
                Log.v(TAG, "null mediaURI, no need to RetrieveThumbnailTask execute");
                break;
            }

            mTask = new RetrieveThumbnailTask() {
                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    Log.v(TAG, "RetrieveThumbnailTask.onPostExecute");

                    if (null == result) {
                        Log.e(TAG, "null result, can not RetrieveThumbnailTask");
                        return;
                    }

                    show(result, mediaName, dispName, isPlaying);
                }
            };

            int resizedImageLen = getNotificationIconHeight(mContext);
            mTask.execute(mediaURI, resizedImageLen);
        } while(false);
    }

    /**
     * Stores the thumbnail, null included, as the cache before building the full view.
     */
    synchronized public void show(final Bitmap thumbnail, final String mediaName, final String dispName, final boolean isPlaying) {
        if (null == mNotificationBuilder) {
            Log.e(TAG, "null mNotificationBuilder, can not show");
            return;
        }

        mThumbnail = thumbnail;

        RemoteViews view = getView(thumbnail, mediaName, dispName, isPlaying);

        Intent intentOpen = new Intent("intent.action.com.asus.miracast.START_ACTIVITY");
        // Tapping the notification body sends the START_ACTIVITY broadcast.
        PendingIntent peindIntentOpen  = PendingIntent.getBroadcast(mContext, 0, intentOpen,  PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder.setContentIntent(peindIntentOpen);
        mNotificationBuilder.setSmallIcon(R.drawable.ic_notify_multitask);
        mNotificationBuilder.setOngoing(true);
        mNotificationBuilder.setContent(view);
        // The builder is shared: undo the minimum priority of the variant without controls.
        mNotificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        show(mContext, mNotificationBuilder);
    }

    /**
     * The minimal variant has no buttons or thumbnail.
     */
    synchronized public void show(final String mediaName, final String dispName) {
        if (null == mNotificationBuilder) {
            Log.e(TAG, "null mNotificationBuilder, can not show");
            return;
        }

        RemoteViews view = getView(mediaName, dispName);
        mNotificationBuilder.setSmallIcon(R.drawable.ic_notify_multitask);
        mNotificationBuilder.setOngoing(true);
        mNotificationBuilder.setContent(view);
        mNotificationBuilder.setPriority(Notification.PRIORITY_MIN);
        show(mContext, mNotificationBuilder);
    }

    private RemoteViews getView(Bitmap thumbnail, String mediaName, String dispName, boolean isPlaying) {
        Intent intentClose = new Intent("intent.action.com.asus.miracast.REMOTEPLAYER_CLOSE");
        PendingIntent peindIntentClose  = PendingIntent.getBroadcast(mContext, 0, intentClose,  PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentPause = new Intent("intent.action.com.asus.miracast.MEDIA_PAUSE");
        PendingIntent peindIntentPause = PendingIntent.getBroadcast(mContext, 0, intentPause,  PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.multitask_notification);
        // Without a thumbnail the default icon is shown and the thumbnail view is removed from
        // layout.
        if (null == thumbnail) {
            remoteViews.setViewVisibility(R.id.icon_default, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.icon_thumbnail, View.GONE);
        }
        else {
            remoteViews.setBitmap(R.id.icon_thumbnail, "setImageBitmap", thumbnail);
            remoteViews.setViewVisibility(R.id.icon_thumbnail, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.icon_default, View.GONE);
        }
        remoteViews.setTextViewText(R.id.title, mediaName);
        remoteViews.setTextViewText(R.id.content, dispName);

        // The button's drawable follows the state, pause while playing and play otherwise, but the
        // same pause intent is sent either way.
        remoteViews.setInt(R.id.pause, "setBackgroundResource", isPlaying ? R.drawable.pause_drawable : R.drawable.play_drawable);
        remoteViews.setOnClickPendingIntent(R.id.pause, peindIntentPause);
        remoteViews.setOnClickPendingIntent(R.id.stop, peindIntentClose);
        remoteViews.setViewVisibility(R.id.pause, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.stop, View.VISIBLE);
        return remoteViews;
    }

    private RemoteViews getView(String mediaName, String dispName) {
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.multitask_notification);
        remoteViews.setViewVisibility(R.id.icon_default, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.icon_thumbnail, View.GONE);
        remoteViews.setTextViewText(R.id.title, mediaName);
        remoteViews.setTextViewText(R.id.content, dispName);
        remoteViews.setViewVisibility(R.id.pause, View.GONE);
        remoteViews.setViewVisibility(R.id.stop, View.GONE);
        return remoteViews;
    }

    /**
     * Looks up the platform dimension by name; when it is absent (id 0) it falls back to 64dp,
     * e.g. density 2.0 gives 128 px.
     */
    private int getNotificationIconHeight(Context context) {
        Resources res = context.getResources();

        int resourceId = res.getIdentifier("notification_large_icon_height", "dimen", "android");
        int result = resourceId > 0 ? res.getDimensionPixelSize(resourceId) : Math.round(64 * res.getDisplayMetrics().density);
        return result;
    }
}
