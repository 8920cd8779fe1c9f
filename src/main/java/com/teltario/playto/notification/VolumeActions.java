/*
 * Detects once, at class load, whether AudioManager exposes the volume-changed broadcast:
 * reflection looks for getDevicesForStream(int) and reads four static String constants.
 * volumeSupported becomes true only when every lookup succeeds. Any caught exception leaves it
 * false, while constants read before the failure keep their values.
 */
package com.teltario.playto.notification;

import android.media.AudioManager;

public final class VolumeActions {
    public static boolean volumeSupported =
            false;
    public static String VOLUME_CHANGED_ACTION = null;
    public static String EXTRA_VOLUME_STREAM_TYPE = null;
    public static String EXTRA_VOLUME_STREAM_VALUE = null;
    public static String EXTRA_PREV_VOLUME_STREAM_VALUE = null;

    static {
        try {
            Class<?> c = AudioManager.class.getClassLoader().loadClass(
                    "android.media.AudioManager");
            // Only the presence of the method matters; the returned Method is discarded.
            c.getMethod("getDevicesForStream",
                    Integer.TYPE);
            VOLUME_CHANGED_ACTION =
                    (String) c.getDeclaredField("VOLUME_CHANGED_ACTION").get(null);
            EXTRA_VOLUME_STREAM_TYPE =
                    (String) c.getDeclaredField("EXTRA_VOLUME_STREAM_TYPE").get(null);
            EXTRA_VOLUME_STREAM_VALUE =
                    (String) c.getDeclaredField("EXTRA_VOLUME_STREAM_VALUE").get(null);
            EXTRA_PREV_VOLUME_STREAM_VALUE =
                    (String) c.getDeclaredField("EXTRA_PREV_VOLUME_STREAM_VALUE").get(null);
            // Set after the last read, so a failure at any step above leaves it false.
            volumeSupported = true;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

}
