package com.teltario.playto.multitask;

import android.view.Display;

import java.lang.reflect.Method;

/**
 * Reflection wrapper for Display type constants and methods; if the lookup fails, every TYPE_
 * stays -1 and the getters return defaults.
 */
public class DisplayHelper {
    private static final String TAG = "DisplayHelper";
    public static boolean sIsSupportReflection = false;
    
    /**
     * All start at -1, so before a successful lookup every type compares equal to every other.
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
            
            TYPE_UNKNOWN = (Integer) clz.getDeclaredField("TYPE_UNKNOWN").get(null);
            TYPE_BUILT_IN = (Integer) clz.getDeclaredField("TYPE_BUILT_IN").get(null);
            TYPE_HDMI = (Integer) clz.getDeclaredField("TYPE_HDMI").get(null);
            TYPE_WIFI = (Integer) clz.getDeclaredField("TYPE_WIFI").get(null);
            TYPE_OVERLAY =(Integer) clz.getDeclaredField("TYPE_OVERLAY").get(null);
            
            sGetAddressMethod = clz.getMethod("getAddress");
            sGetTypeMethod = clz.getMethod("getType");
            // Set last so a failure partway leaves it false and the getters return their defaults.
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
            Object object = sGetAddressMethod.invoke(display);
            address = (String) object;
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
            Object object = sGetTypeMethod.invoke(display);
            type = (Integer) object;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } 
        
        return type;
    }
}
