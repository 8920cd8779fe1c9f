/*
 * Looks up a hidden AudioManager method and four hidden String constants by reflection once, when
 * the class loads, and keeps them in statics. The static block sets sIsSupportReflection only
 * after every lookup succeeds. getDevicesForStream checks that flag before it invokes the cached
 * Method, and returns -1 when the lookup failed or the call throws.
 */
package com.teltario.playto.multitask;

import android.media.AudioManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AudioManagerHelper {

    private static final String TAG = "AudioManagerHelper";
    
    /**
     * Becomes true only when the method and all four constants were found; while it is false,
     * getDevicesForStream returns -1 without calling anything.
     */
    public static boolean sIsSupportReflection = false;

    private static Method sGetDevicesForStreamMethod = null;
    
    /**
     * Each stays null until its own lookup succeeds, and lookups run in order; if
     * EXTRA_VOLUME_STREAM_VALUE is missing, the first two are set, the last two stay null and the
     * support flag stays false.
     */
    public static String VOLUME_CHANGED_ACTION = null;
    public static String EXTRA_VOLUME_STREAM_TYPE = null;
    public static String EXTRA_VOLUME_STREAM_VALUE = null;
    public static String EXTRA_PREV_VOLUME_STREAM_VALUE = null; 
    
    static {
        Class<?> clz = null;
        try {
            ClassLoader classLoader = AudioManager.class.getClassLoader();
            clz = classLoader.loadClass("android.media.AudioManager");
            sGetDevicesForStreamMethod = clz.getMethod("getDevicesForStream",
                    new Class[] { int.class });
            
            // get(null) reads a static field, so no AudioManager instance is needed.
            VOLUME_CHANGED_ACTION = (String) clz.getDeclaredField("VOLUME_CHANGED_ACTION").get(null);
            EXTRA_VOLUME_STREAM_TYPE = (String) clz.getDeclaredField("EXTRA_VOLUME_STREAM_TYPE").get(null);
            EXTRA_VOLUME_STREAM_VALUE = (String) clz.getDeclaredField("EXTRA_VOLUME_STREAM_VALUE").get(null);
            EXTRA_PREV_VOLUME_STREAM_VALUE = (String) clz.getDeclaredField("EXTRA_PREV_VOLUME_STREAM_VALUE").get(null);            
            
            sIsSupportReflection = true;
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
    
    public static int getDevicesForStream(AudioManager audioManager, int streamType) {
        // -1 is the result both when reflection is unsupported and when the invoked call throws.
        int ret = -1;
        if(!sIsSupportReflection) {
            return ret;
        }
        try {
            ret  = (Integer) sGetDevicesForStreamMethod.invoke(audioManager, streamType);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        
        return ret;
    }
}
