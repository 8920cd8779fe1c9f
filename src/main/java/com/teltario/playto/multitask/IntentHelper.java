/*
 * Resolves Intent string constants by reflection once, when the class loads, and each constant the
 * platform lacks stays null. Callers must null-check every constant themselves, even when
 * sIsSupportReflection is true.
 */
package com.teltario.playto.multitask;

public class IntentHelper{
    /**
     * True once the Intent class loaded. getStringConstant swallows every lookup failure, so
     * individual constants may still be null.
     */
    public static boolean sIsSupportReflection = false;
    public static String ACTION_HDMI_AUDIO_PLUG = null;
    public static String ACTION_USER_SWITCHED = null;
    public static String EXTRA_USER_HANDLE = null;
	static {
	    try {
	        Class<?> classIntent = IntentHelper.class.getClassLoader().loadClass("android.content.Intent");
	        // Each field is looked up on its own, so one that this platform lacks stays null alone.
	        ACTION_HDMI_AUDIO_PLUG = getStringConstant(classIntent, "ACTION_HDMI_AUDIO_PLUG");
	        ACTION_USER_SWITCHED = getStringConstant(classIntent, "ACTION_USER_SWITCHED");
	        EXTRA_USER_HANDLE = getStringConstant(classIntent, "EXTRA_USER_HANDLE");
            sIsSupportReflection = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
	}

	private static String getStringConstant(Class<?> classIntent, String name) {
	    try {
	        // get(null) reads a static field; a missing or non-static field throws, is caught, and
	        // yields null.
	        return (String) classIntent.getDeclaredField(name).get(null);
	    } catch (Exception e) {
	        Log.w("IntentHelper", "no Intent." + name);
	        return null;
	    }
	}
}
