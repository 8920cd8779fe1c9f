package com.teltario.playto.notification;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Carries the text and play state captured at launch and reposts them with the loaded frame. A
 * newer showNotificationForUri call cancels it first.
 */
final class NotificationThumbnailTask extends RetrieveThumbnailTask {

    private RemotePlayerNotificationBar owner;
    private String title;
    private String content;
    private boolean isPlaying;

    NotificationThumbnailTask(RemotePlayerNotificationBar owner, String title, String content, boolean isPlaying) {
        super();
        this.owner = owner;
        this.title = title;
        this.content = content;
        this.isPlaying = isPlaying;
    }

    @Override
    protected final void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        Log.v("RemotePlayerNotificationBar", "RetrieveThumbnailTask.onPostExecute");
        // A failed load leaves the default-icon notification that was already posted.
        if (result == null) {
            Log.e("RemotePlayerNotificationBar", "null result, can not RetrieveThumbnailTask");
            return;
        }
        owner.showNotification(result, title, content, isPlaying);
    }

}
