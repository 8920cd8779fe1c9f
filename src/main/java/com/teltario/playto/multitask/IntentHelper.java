package com.teltario.playto.multitask;

import java.lang.reflect.Field;

public class IntentHelper{
    public static boolean sIsSupportReflection = false;
    public static String ACTION_HDMI_AUDIO_PLUG = null;
    public static String ACTION_USER_SWITCHED = null;
    public static String EXTRA_USER_HANDLE = null;
	static {
	    try {
	        Class<?> classIntent = IntentHelper.class.getClassLoader().loadClass("android.content.Intent");
	        Field FdACTION_HDMI_AUDIO_PLUG = classIntent.getDeclaredField("ACTION_HDMI_AUDIO_PLUG");
	        Field FdACTION_USER_SWITCHED = classIntent.getDeclaredField("ACTION_USER_SWITCHED");
	        Field FdEXTRA_USER_HANDLE = classIntent.getDeclaredField("EXTRA_USER_HANDLE");

	        ACTION_HDMI_AUDIO_PLUG = (String)FdACTION_HDMI_AUDIO_PLUG.get(null);
	        ACTION_USER_SWITCHED = (String)FdACTION_USER_SWITCHED.get(null);
	        EXTRA_USER_HANDLE = (String)FdEXTRA_USER_HANDLE.get(null);
            sIsSupportReflection = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
	}
}
