package com.teltario.playto.multitask;

import android.media.MediaPlayer;
import android.os.Parcel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection wrapper around MediaPlayer's hidden invoke call and its interface token, looked up at
 * class load; callers check sIsSupportReflection before calling invoke.
 */
public class MediaPlayerHelper {

    private static final String TAG = "MediaPlayerHelper";

    public static boolean sIsSupportReflection = false;

    /**
     * The interface token that requests to the media server start with.
     */
    public static String IMEDIA_PLAYER = null;

    private static Method sNewRequestMethod = null;
    private static Method sInvokeMethod = null;

    static {
        try {
            Class<?> clz = MediaPlayer.class;
            // IMEDIA_PLAYER is not public, so it needs getDeclaredField and setAccessible;
            // getMethod below finds public methods only.
            Field field = clz.getDeclaredField("IMEDIA_PLAYER");
            field.setAccessible(true);
            IMEDIA_PLAYER = (String) field.get(null);
            sNewRequestMethod = clz.getMethod("newRequest");
            sInvokeMethod = clz.getMethod("invoke", Parcel.class, Parcel.class);
            // This is set last, so it is true only if all three lookups succeeded; any failure
            // leaves invoke a no-op.
            sIsSupportReflection = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the key as an invoke request to the player, e.g. MultitaskObserver.KEY_PARAMETER_MIRROR_MODE
     * to switch it into mirror mode; a failure is logged and dropped.
     */
    public static void invoke(MediaPlayer mediaPlayer, int key) {
        if (!sIsSupportReflection) {
            return;
        }
        Parcel reply = Parcel.obtain();
        try {
            Parcel request = (Parcel) sNewRequestMethod.invoke(mediaPlayer);
            // The key goes after whatever newRequest has already put in the parcel.
            request.writeInt(key);
            sInvokeMethod.invoke(mediaPlayer, request, reply);
            request.recycle();
        } catch (Exception e) {
            Log.e(TAG, "invoke " + key + ": " + e);
        }
        // This sits outside the try, so the reply is recycled whether invoke succeeded or threw.
        reply.recycle();
    }
}
