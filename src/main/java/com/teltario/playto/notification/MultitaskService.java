/*
 * Runs one remote playback session for a display target. initialize stores the callback, analytics
 * tracker and a DisplayMetaData built from the target, and registers a broadcast receiver.
 * playMedia and showImage then create a player, build a metadata parcel, report it to analytics
 * and connect the player to the display. The stub, listener adapter and receiver in this package
 * work on this object's fields directly. The player, display metadata, callback, analytics and
 * dialog references are swapped under mLock, while the notification, context and hook fields are
 * used without it. initialize must run before any play call, because mContext is needed to create
 * a player and to register the receiver; release undoes it.
 */
package com.teltario.playto.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.util.Log;
import android.webkit.URLUtil;

import com.teltario.DLNA.DMC.IDMCService;
import com.teltario.playto.PlayToAnalyticsTracker;
import com.teltario.playto.export.RemoteMediaPlayerBase;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.multitask.DisplayMetaData;

import java.util.HashMap;

public final class MultitaskService {
    private static final String TAG = "MultitaskService";
    /**
     * Receives volume, permission and image playback events, fetched through getCallback on each
     * event so that release can clear it.
     */
    private PlaybackCallback mCallback;
    private PlayToAnalyticsTracker mAnalytics;
    /**
     * One monitor for swapping the player, display metadata, callback, analytics and dialog
     * references; removeRemotePlayer and reportMediaAnalytics also hold it while calling into the
     * player or tracker.
     */
    private Object mLock = new Object();

    private MultitaskRemotePlayer mRemotePlayer;
    private DisplayMetaData mDisplayMetaData;

    Context mContext;
    /**
     * The stub made by the latest createRemotePlayer; RemoteMediaPlayerStub.invoke compares itself
     * with this to reject stubs from earlier sessions, and findRemoteStub hands it out.
     */
    RemoteMediaPlayerBase mRemoteStub;
    private BroadcastReceiver mRemotePlayerBroadcastReceiver;
    /**
     * Set by the receiver on screen-off for a non-DLNA player and cleared on user-present, so
     * user-present only acts after a recorded screen-off.
     */
    boolean mIsScreenOff;
    /**
     * Set by stub function 109 and cleared by 110; the receiver falls back to gallery defaults for
     * each one that is null when it launches a viewer.
     */
    String mHookPackage;
    String mHookClass;
    RemotePlayerNotificationBar mNotificationBar;
    private AlertSubtitleDialog mAlertSubtitleDialog;
    private PlayerListener mPlayerListener;
    /**
     * Wall-clock start of the shown notification bar in milliseconds; 0 means no timing is
     * pending, so each bar is timed at most once.
     */
    long mNotificationTime;

    public MultitaskService() {
        mCallback = null;
        mRemotePlayerBroadcastReceiver = null;
        mIsScreenOff = false;
        mHookPackage = null;
        mHookClass = null;
        mNotificationBar = null;
        mAlertSubtitleDialog = null;
        // Created once and handed to every DmrPlayer, so player events always reach whichever
        // callback is current.
        mPlayerListener = new PlayerListenerAdapter(this);
        mNotificationTime = 0;
    }

    private void setCallback(PlaybackCallback callback) {
        synchronized (mLock) {
            mCallback = callback;
        }
    }

    private void setAnalytics(PlayToAnalyticsTracker analytics) {
        Log.v(TAG, "analyticsSet: " + (analytics != null ? "exist" : "null"));
        synchronized (mLock) {
            mAnalytics = analytics;
        }
    }

    /**
     * Sends one prefer_app event chosen by MIME prefix, e.g. "video/mp4" gives push_video; other
     * prefixes such as "text/plain" send nothing, and a null tracker or type only logs. The lock
     * keeps release from clearing the tracker in the middle of a send.
     */
    final void reportMediaAnalytics(MediaMetaData mediaMetaData) {
        final String mediaType = mediaMetaData.getMimeType();
        Log.v(TAG, String.format("analyticsMediaType: %s", mediaType));
        synchronized (mLock) {
            if (mAnalytics == null)
                Log.e(TAG, "Failed to analyticsPreferApp: null mAnalytics");
            else if (mediaType == null)
                Log.e(TAG, "Failed to analyticsPreferApp: null mediaType");
            else if (mediaType.startsWith("image"))
                mAnalytics.sendEvent("prefer_app", "push_photo", null, null);
            else if (mediaType.startsWith("audio"))
                mAnalytics.sendEvent("prefer_app", "push_music", null, null);
            else if (mediaType.startsWith("video"))
                mAnalytics.sendEvent("prefer_app", "push_video", null, null);
        }
    }

    final void removeRemotePlayer() {
        Log.v(TAG, "removeRemotePlayer");
        // With no player this returns early, so the notification bar and alert dialog are left
        // alone; otherwise they are torn down after the lock is released.
        synchronized (mLock) {
            if (mRemotePlayer == null) {
                Log.w(TAG, "skip removeRemotePlayer");
                return;
            }
            mRemotePlayer.release();
            mRemotePlayer = null;
        }
        removeNotificationBar();
        removeAlertDialog();
    }

    final void updateNotificationBar() {
        Log.v(TAG, "updateNotificationBar");
        final MultitaskRemotePlayer remotePlayer = getRemotePlayer();
        // A bar object exists only between stub function 109 and the next removeNotificationBar,
        // so this also skips refreshes while no bar is shown.
        if (remotePlayer == null || mNotificationBar == null) {
            Log.e(TAG, "updateNotificationBar, but null RemotePlayer or mNotificationBar");
            return;
        }
        String path = remotePlayer.getMediaPath();
        String title = remotePlayer.getMediaTitle();
        String uri = remotePlayer.getDisplayName();
        // The playing state is read on every refresh, so the bar follows pause and resume toggles.
        mNotificationBar.showNotificationForUri(path, title, uri, remotePlayer.isPlaying());
    }

    final void removeNotificationBar() {
        Log.v(TAG, "removeNotificationBar");
        Log.v(TAG, "analyticsNotificationTime");
        long mediaplayTime = System.currentTimeMillis();
        // Example: a bar added at 1000 ms and removed at 6000 ms sends a 5000 ms multitask_time
        // timing tagged with the display type name. The start time is reset only when display
        // metadata exists; without it the timing stays pending.
        if (mNotificationTime != 0) {
            DisplayMetaData dmd = getDisplayMetaData();
            if (dmd == null)
                Log.v(TAG, "DisplayMetaData is null");
            else {
                String type = DisplayMetaData.getTypeName(dmd.getType());
                long diffTimeMs = mediaplayTime - mNotificationTime;
                Log.v(TAG, "diffTimeMs: " + diffTimeMs
                                + ", type: " + type);
                mAnalytics.sendTiming("multitask_time", diffTimeMs,
                        type, null);
                mNotificationTime = 0;
            }
        }

        if (mNotificationBar != null) {
            mNotificationBar.release();
            mNotificationBar = null;
        }
        // Runs even when no bar object exists, so a posted notification is cancelled in every
        // case.
        RemotePlayerNotificationBar.cancelNotification(mContext);
    }

    final AlertSubtitleDialog getAlertDialog() {
        synchronized (mLock) {
            return mAlertSubtitleDialog;
        }
    }

    final void removeAlertDialog() {
        Log.v(TAG, "removeAlertSubtitleDialog");
        AlertSubtitleDialog alertDialog = getAlertDialog();
        if (alertDialog != null) {
            alertDialog.release();
            setAlertDialog(null);
        }
    }

    final MultitaskRemotePlayer getRemotePlayer() {
        MultitaskRemotePlayer remotePlayer = null;
        synchronized (mLock) {
            remotePlayer = mRemotePlayer;
        }
        return remotePlayer;
    }

    final DisplayMetaData getDisplayMetaData() {
        DisplayMetaData dmd = null;
        synchronized (mLock) {
            dmd = mDisplayMetaData;
        }
        return dmd;
    }

    final PlaybackCallback getCallback() {
        synchronized (mLock) {
            return mCallback;
        }
    }

    /**
     * Sets the source through the header-map overload for URLs and the plain path overload
     * otherwise, then writes fields in the order MediaMetaData.fromParcel reads them. Returns null
     * when the source cannot be set or no MIME type is found. The finally block releases the
     * retriever on every path, including the early return.
     */
    static Parcel retrieveMetadata(final String id, final String path) {
        Log.v(TAG, "retrieveMetadata start");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                if (URLUtil.isValidUrl(path)) {
                    Log.v(TAG, "isValidUrl");
                    retriever.setDataSource(path, new HashMap<String, String>());
                } else {
                    Log.v(TAG, "not isValidUrl");
                    retriever.setDataSource(path);
                }
            } catch (Exception e) {
                Log.e(TAG, "exception: " + e);
                return null;
            }
            Parcel metaDataParcel = Parcel.obtain();
            metaDataParcel.setDataPosition(0);
            metaDataParcel.writeString(id);
            metaDataParcel.writeString(path);
            metaDataParcel.writeInt(3);
            String mimeType = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if (mimeType != null) {
                metaDataParcel.writeString(mimeType);
                metaDataParcel
                        .writeString(retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                metaDataParcel
                        .writeString(retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                metaDataParcel
                        .writeString(retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                String duration = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Missing duration, width or height become -1; a non-numeric value makes
                // Integer.parseInt throw, and that exception reaches the caller after the
                // retriever is released.
                if (duration != null)
                    metaDataParcel.writeInt(Integer.parseInt(duration));
                else
                    metaDataParcel.writeInt(-1);
                // These fixed values fill the same slots that buildMetadataParcel fills, so both
                // parcels keep one layout.
                metaDataParcel.writeInt(0);
                metaDataParcel.writeString("");
                metaDataParcel.writeInt(-1);
                metaDataParcel.writeInt(-1);
                metaDataParcel.writeInt(-1);
                metaDataParcel.writeString("");
                metaDataParcel.writeInt(-1);
                metaDataParcel.writeInt(-1);
                String videoWidth = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                if (videoWidth != null)
                    metaDataParcel.writeInt(Integer.parseInt(videoWidth));
                else
                    metaDataParcel.writeInt(-1);
                String videoHeight = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (videoHeight != null)
                    metaDataParcel.writeInt(Integer.parseInt(videoHeight));
                else
                    metaDataParcel.writeInt(-1);
                Log.v(TAG, "retrieveMetadata end");
            } else {
                // Without a MIME type the media cannot be sorted into image, audio or video, so
                // null is returned and the stub reports error 801.
                metaDataParcel = null;
            }
            return metaDataParcel;
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // release() declares IOException on newer SDKs
            }
        }
    }

    final void setAlertDialog(AlertSubtitleDialog dialog) {
        synchronized (mLock) {
            mAlertSubtitleDialog = dialog;
        }
    }

    // Field order mirrors the parcel written by retrieveMetadata.
    private static Parcel buildMetadataParcel(final String id, final String path,
                                              final String mimeType, final String title,
                                              final int width, final int height) {
        // Builds the parcel from caller values without opening the media: album and artist are
        // empty, duration is -1, and the slot where retrieveMetadata writes 3 gets -1.
        // Parcel.obtain does not return null, so the callers' null checks always pass.
        Log.v(TAG, "retrieveMetadata start");
        Parcel metaDataParcel = Parcel.obtain();
        // Obtained parcels can be reused from a pool, so writing is started at position 0.
        metaDataParcel.setDataPosition(0);
        metaDataParcel.writeString(id);
        metaDataParcel.writeString(path);
        metaDataParcel.writeInt(-1);
        metaDataParcel.writeString(mimeType);
        metaDataParcel.writeString(title);
        metaDataParcel.writeString("");
        metaDataParcel.writeString("");
        metaDataParcel.writeInt(-1);
        metaDataParcel.writeInt(0);
        metaDataParcel.writeString("");
        metaDataParcel.writeInt(-1);
        metaDataParcel.writeInt(-1);
        metaDataParcel.writeInt(-1);
        metaDataParcel.writeString("");
        metaDataParcel.writeInt(-1);
        metaDataParcel.writeInt(-1);
        metaDataParcel.writeInt(width);
        metaDataParcel.writeInt(height);
        Log.v(TAG, "retrieveMetadata end");
        return metaDataParcel;
    }

    // Maps the legacy emulated storage path to the path of user 0.
    final String getUriAsUser(Context context, String path) {
        // Example: "/storage/emulated/legacy/DCIM/a.mp4" becomes "/storage/emulated/0/DCIM/a.mp4";
        // a path without that prefix is returned unchanged.
        String uri = path.replace("/storage/emulated/legacy/",
                String.format("/storage/emulated/%d/", 0));
        Log.v(TAG, "getUriAsUser: " + uri);
        return uri;
    }

    public final void initialize(Context context, PlaybackCallback callback,
                                 RemoteTarget remoteTarget, Messenger messenger,
                                 IDMCService aidl, PlayToAnalyticsTracker analytics) {
        setAnalytics(analytics);
        mContext = context;
        synchronized (mLock) {
            mDisplayMetaData = new DisplayMetaData(
                    remoteTarget, messenger, aidl);
        }
        setCallback(callback);
        // The receiver is registered once; a second initialize replaces the stored state but keeps
        // the existing receiver.
        if (mRemotePlayerBroadcastReceiver != null) {
            Log.w(TAG, "skip addRemotePlayerBroadcastReceiver");
        } else {
            mRemotePlayerBroadcastReceiver = new RemotePlayerReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.app.presentation.action.PRESENTATION_SHOW");
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction("intent.action.com.asus.playto.START_ACTIVITY");
            filter.addAction("intent.action.com.asus.playto.REMOTEPLAYER_CLOSE");
            filter.addAction("intent.action.com.asus.playto.REMOTEPLAYE_PAUSE");
            mContext.registerReceiver(mRemotePlayerBroadcastReceiver, filter);
        }
    }

    /**
     * id serves as both id and path, and the parcel is built from the caller's values rather than
     * read from the media.
     */
    public final void playMedia(final String id, final String mimeType, final String title,
                                final int width, final int height) {
        // Replaces any existing player, so each call starts a new session and makes the previous
        // stub out of date.
        createRemotePlayer();
        final MultitaskRemotePlayer remotePlayer = getRemotePlayer();
        if (remotePlayer == null) {
            Log.e(TAG, "RemotePlayer is null");
            return;
        }
        final DisplayMetaData dmd = getDisplayMetaData();
        if (dmd == null) {
            Log.e(TAG, "DisplayMetaData is null");
            return;
        }
        final Parcel metaDataParcel = buildMetadataParcel(id, id, mimeType, title,
                width, height);
        if (metaDataParcel != null) {
            final MediaMetaData mediaMetaData = MediaMetaData.fromParcel(metaDataParcel);
            reportMediaAnalytics(mediaMetaData);
            remotePlayer.connect(dmd, mediaMetaData);
        }
    }

    /**
     * Removes any current player once display metadata exists, then creates a player and a new
     * stub only for DMR_SINK. For other types the result is null and no player remains, so
     * playMedia and showImage log and return. With no display metadata an existing player is kept.
     */
    public final RemoteMediaPlayerBase createRemotePlayer() {
        Log.v(TAG, "createRemotePlayer");
        RemoteMediaPlayerBase remoteStub = null;
        final DisplayMetaData dmd = getDisplayMetaData();
        if (dmd != null) {
            int type = dmd.getType();
            if (getRemotePlayer() != null) {
                removeRemotePlayer();
            }
            synchronized (mLock) {
                if (type == DisplayMetaData.DMR_SINK) {
                    Log.v(TAG, "Create DMR Player");
                    mRemotePlayer = new DmrPlayer(mContext, mPlayerListener);
                    // A new stub per player lets invoke reject calls that arrive on a stub from an
                    // earlier session.
                    remoteStub = new RemoteMediaPlayerStub(this);
                    mRemoteStub = remoteStub;
                }
            }
        }
        return remoteStub;
    }

    public final void releaseRemotePlayer() {
        final MultitaskRemotePlayer remotePlayer = getRemotePlayer();
        if (remotePlayer == null) {
            Log.e(TAG, "RemotePlayer is null");
            return;
        }
        removeRemotePlayer();
    }

    /**
     * Returns the current stub only when the bundle's key_bundle_string equals the player's media
     * URI. options must be non-null once a player with a URI exists.
     */
    public final RemoteMediaPlayerBase findRemoteStub(final Bundle options) {
        final MultitaskRemotePlayer remotePlayer = getRemotePlayer();
        if (remotePlayer != null) {
            final String mediaUri = remotePlayer.getMediaUri();
            if (mediaUri != null) {
                final String externalUri = options
                        .getString("key_bundle_string");
                if (externalUri != null && mediaUri.equals(externalUri))
                    return mRemoteStub;
            }
        }
        return null;
    }

    public final void showImage(String id, String path) {
        createRemotePlayer();
        MultitaskRemotePlayer remotePlayer = getRemotePlayer();
        if (remotePlayer == null) {
            Log.e(TAG, "RemotePlayer is null");
            return;
        }
        DisplayMetaData dmd = getDisplayMetaData();
        if (dmd == null) {
            Log.e(TAG, "DisplayMetaData is null");
            return;
        }

        Parcel metaDataParcel = buildMetadataParcel(id, path, "image/*", "", -1, -1);
        if (metaDataParcel != null) {
            MediaMetaData mediaMetaData = MediaMetaData.fromParcel(metaDataParcel);
            reportMediaAnalytics(mediaMetaData);
            remotePlayer.connect(dmd, mediaMetaData);
        }
    }

    /**
     * removeNotificationBar runs again for the case with no player, so the notification is still
     * cancelled and its timing sent. Callback and analytics are cleared only after that, because
     * the timing uses mAnalytics. initialize must be called again before reuse.
     */
    public final void release() {
        removeRemotePlayer();
        removeNotificationBar();

        Log.v(TAG, "removeRemotePlayerBroadcastReceiver");
        if (mRemotePlayerBroadcastReceiver == null) {
            Log.w(TAG, "skip removeRemotePlayerBroadcastReceiver");
        } else {
            mContext.unregisterReceiver(mRemotePlayerBroadcastReceiver);
            mRemotePlayerBroadcastReceiver = null;
        }
        removeAlertDialog();
        setCallback(null);
        setAnalytics(null);
        mContext = null;
        synchronized (mLock) {
            mDisplayMetaData = null;
        }
        mIsScreenOff = false;
        mHookPackage = null;
        mHookClass = null;
    }
}
