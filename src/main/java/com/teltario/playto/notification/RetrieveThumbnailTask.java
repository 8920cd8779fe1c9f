/*
 * Background task that loads one video frame from a URI and shrinks it for use as a thumbnail.
 * Callers pass the URI and an optional target length. doInBackground delegates to loadThumbnail
 * and releases the metadata retriever afterwards, even if loading throws. The result is null when
 * the arguments are wrong, the source cannot be opened or no frame comes back.
 */
package com.teltario.playto.notification;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

public class RetrieveThumbnailTask extends AsyncTask<Object, Integer, Bitmap> {

    /**
     * Held in a field so that releaseRetriever can free it from both the error path and the
     * finally block.
     */
    private MediaMetadataRetriever retriever = null;

    private Bitmap loadThumbnail(Object... params) {
        Bitmap bitmap = null;

        Log.v("RetrieveThumbnailTask", "doInBackground ++");

        // Accepts one or two arguments, the URI string and an optional Integer length; any other
        // count yields null.
        if (params.length == 0 || 2 < params.length) {
            Log.e("RetrieveThumbnailTask", String.format("invalid params.length %d, can not doInBackground", params.length));
            return bitmap; // null
        }

        String mediaUri = (String) params[0];
        // Default target of 100 pixels for the shorter side when no length is given.
        int expectedLen = 100;
        if (1 < params.length) { // NOTE: notification icon size
            expectedLen = (int) params[1];
        }

        retriever = new MediaMetadataRetriever();
        Log.v("RetrieveThumbnailTask", String.format("retriever uri = %s, expected len = %d", mediaUri, expectedLen));
        try {
            // URIs starting with http use the overload that takes request headers, here an empty
            // map. Other strings use the single-argument form.
            if (mediaUri.startsWith("http")) {
                retriever.setDataSource(mediaUri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(mediaUri);
            }
        } catch (Exception e) {
            Log.e("RetrieveThumbnailTask", "setDataSource error: " + e.toString());
            e.printStackTrace();
            releaseRetriever();
            return null;
        }
        bitmap = retriever.getFrameAtTime(-1);
        // A null frame skips scaling and is returned as null.
        if (bitmap != null) {
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();

            Log.v("RetrieveThumbnailTask", String.format("bitmap[ %d x %d ]", srcWidth, srcHeight));

            float scale = 1.0f;
            // Scaling brings the shorter side down to expectedLen. For example, 1920x1080 with 100
            // gives a scale of 10.8 and a 178x100 result.
            if (srcWidth < srcHeight) { // NOTE: depends on width if width < height
                scale = srcWidth * 1.0f / expectedLen;
            } else {
                scale = srcHeight * 1.0f / expectedLen;
            }

            // A shorter side already at or below expectedLen gives a scale of 1 or less, so frames
            // are never enlarged.
            if (scale <= 1.0) { // no need to scale
                Log.v("RetrieveThumbnailTask", "no need to scale");
            } else {
                int scaledWidth = Math.round(srcWidth * 1.0f / scale);
                int scaledHeight = Math.round(srcHeight * 1.0f / scale);

                Log.v("RetrieveThumbnailTask", String.format("scaledBitmap[ %d x %d ]", scaledWidth, scaledHeight));

                // Both sides are divided by the same scale, so the aspect ratio is kept up to
                // rounding.
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
            }
        }

        releaseRetriever();

        Log.v("RetrieveThumbnailTask", "doInBackground --");

        return bitmap;
    }

    private void releaseRetriever() {
        try {
            Log.v("RetrieveThumbnailTask", "releaseRetriever");
            if (retriever != null) {
                retriever.release();
                retriever = null;
            }
        } catch (java.io.IOException e) {
            // release() declares IOException on newer SDKs
        }
    }

    @Override
    protected Bitmap doInBackground(Object... param) {
        try {
            return loadThumbnail(param);
        } finally {
            // Runs even when loadThumbnail throws. After a normal return the field is already
            // null, so this second call does nothing.
            releaseRetriever();
        }
    }

}
