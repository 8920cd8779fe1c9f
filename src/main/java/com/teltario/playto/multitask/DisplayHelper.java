package com.teltario.playto.multitask;

import android.view.Display;

import java.lang.reflect.Method;

/**
 * Reflection wrapper for Display type constants and methods; a constant that is not found stays -1,
 * and if the methods are not found the getters return defaults.
 */
public class DisplayHelper {
    private static final String TAG = "DisplayHelper";
    public static boolean sIsSupportReflection = false;
    
    /**
     * Each is looked up on its own and stays -1 when this platform lacks it; getType gives no -1
     * once its method is found, so a missing type matches no display.
     */
    public static int TYPE_UNKNOWN = -1;    
    public static int TYPE_BUILT_IN = -1;    
    public static int TYPE_HDMI = -1;
    public static int TYPE_WIFI = -1;
    public static int TYPE_OVERLAY = -1;
    
    private static Method sGetAddressMethod = null;
    private static Method sGetTypeMethod = null;
    
    static {
        Class<?> clz = null;
        try {
            ClassLoader classLoader = DisplayHelper.class.getClassLoader();
            clz = classLoader.loadClass("android.view.Display");
            
            TYPE_UNKNOWN = getTypeConstant(clz, "TYPE_UNKNOWN");
            TYPE_BUILT_IN = getTypeConstant(clz, "TYPE_BUILT_IN");
            TYPE_HDMI = getTypeConstant(clz, "TYPE_HDMI");
            TYPE_WIFI = getTypeConstant(clz, "TYPE_WIFI");
            TYPE_OVERLAY = getTypeConstant(clz, "TYPE_OVERLAY");
            
            sGetAddressMethod = clz.getMethod("getAddress");
            sGetTypeMethod = clz.getMethod("getType");
            // Set last so a missing method leaves it false and the getters return their defaults.
            sIsSupportReflection = true;
            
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
    
    private static int getTypeConstant(Class<?> clz, String name) {
        try {
            return (Integer) clz.getDeclaredField(name).get(null);
        } catch (Exception e) {
            Log.w(TAG, "no Display." + name);
            return -1;
        }
    }

    /**
     * Returns "" when reflection is unavailable or the call fails; it may also return null if the
     * platform method gives null.
     */
    public static String getAddress(Display display) {
        String address = "";
        if(!sIsSupportReflection) {
            return address;
        }
        
        try {
            address = (String) sGetAddressMethod.invoke(display);
        } catch (Exception e) {
            // Log.e is this package's class; the exception message may be null.
            Log.e(TAG, e.getMessage());
        } 
        
        return address;
    }
    
    /**
     * Returns -1 when reflection is unavailable or the call fails, which equals TYPE_UNKNOWN only
     * if the lookup failed.
     */
    public static int getType(Display display) {
        int type = -1;
        if(!sIsSupportReflection) {
            return type;
        }
        
        try {
            type = (Integer) sGetTypeMethod.invoke(display);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } 
        
        return type;
    }
}
