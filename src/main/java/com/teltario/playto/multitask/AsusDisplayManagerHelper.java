/*
 * Looks up vendor methods on DisplayManager through reflection when the class loads: methods for
 * pausing, resuming and identifying a wireless display, one for setting its video mode, and three
 * video-mode constants on Display. Each lookup group sets its public support flag only when every
 * member was found; a failed lookup is printed and leaves the flag false. The static wrappers
 * invoke a method only if that method itself resolved and log a warning otherwise. Any invocation
 * failure is printed and swallowed.
 */
package com.teltario.playto.multitask;

import android.hardware.display.DisplayManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Reflection access to vendor WifiDisplay APIs of DisplayManager
public class AsusDisplayManagerHelper {
  private static final String TAG = "AsusDisplayManagerHelper";

  /**
   * True only if all three methods below resolved; a partial lookup can still leave the earlier
   * Method fields set while this flag stays false.
   */
  public static boolean sIsSupportUUIDMethod  = false;
  private static Method sGetWifiDisplayUuidMethod = null;
  private static Method sPauseWifiDisplayMethod = null;
  private static Method sResumeWifiDisplayMethod = null;

  public static boolean sIsSupportVideoModeMethod = false;
  /**
   * These stay -1 until read from Display; if a later lookup fails, constants read before it keep
   * their values.
   */
  public static int VIDEO_MODE_UNKNOWN  = -1;
  public static int VIDEO_MODE_CLONE    = -1;
  public static int VIDEO_MODE_EXTENDED = -1;
  private static Method sSetWifiDisplayVideoModeMethod = null;

  static {
    linkUUIDMethod();
    linkVideoModeMethod();
  }

  private static void linkVideoModeMethod() {
    try {
      // constants
      Class<?>DisplayClass = DisplayHelper.class.getClassLoader().loadClass("android.view.Display");
      // getDeclaredField looks only at fields declared on Display itself, and get(null) reads a
      // static value that is then unboxed from Integer.
      Field fld = DisplayClass.getDeclaredField("VIDEO_MODE_UNKNOWN");
      VIDEO_MODE_UNKNOWN = (Integer)fld.get(null);

      fld = DisplayClass.getDeclaredField("VIDEO_MODE_CLONE");
      VIDEO_MODE_CLONE = (Integer)fld.get(null);

      fld = DisplayClass.getDeclaredField("VIDEO_MODE_EXTENDED");
      VIDEO_MODE_EXTENDED = (Integer)fld.get(null);

      // special API
      String className = "android.hardware.display.DisplayManager";
      Class<?> clz = AsusDisplayManagerHelper.class.getClassLoader().loadClass(className);

      // Integer.TYPE selects the overload taking a primitive int; getMethod finds only public
      // methods.
      sSetWifiDisplayVideoModeMethod = clz.getMethod("setWifiDisplayVideoMode", Integer.TYPE);

      sIsSupportVideoModeMethod = true;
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

  private static void linkUUIDMethod() {
    try {
      String className = "android.hardware.display.DisplayManager";
      Class<?> clz = AsusDisplayManagerHelper.class.getClassLoader().loadClass(className);

      sPauseWifiDisplayMethod = clz.getMethod("pauseWifiDisplay");
      sResumeWifiDisplayMethod = clz.getMethod("resumeWifiDisplay");
      sGetWifiDisplayUuidMethod = clz.getMethod("getWifiDisplayUuid");

      sIsSupportUUIDMethod = true;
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

  public static String getWifiDisplayUuid(DisplayManager dm) {
    String uid = "";

    if (sGetWifiDisplayUuidMethod == null) {
      Log.w(TAG, "No this method, can not getWifiDisplayUuid");
    } else {
      try {
        // Any failure, including an exception thrown by the vendor method or a non-String result,
        // yields an empty string; a null result is returned as null.
        uid = (String) sGetWifiDisplayUuidMethod.invoke(dm);
      } catch (Exception e) {
        e.printStackTrace();
        uid = "";
      }
    }

    return uid;
  }

  public static void pauseWifiDisplay(DisplayManager dm) {
    if (sPauseWifiDisplayMethod == null) {
      Log.w(TAG, "No this method, can not pauseWifiDisplay");
    } else {
      try {
        sPauseWifiDisplayMethod.invoke(dm);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void resumeWifiDisplay(DisplayManager dm) {
    if (sResumeWifiDisplayMethod == null) {
      Log.w(TAG, "No this method, can not resumeWifiDisplay");
    } else {
      try {
        sResumeWifiDisplayMethod.invoke(dm);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void setWifiDisplayVideoMode(DisplayManager dm, int videoMode) {
    if (sSetWifiDisplayVideoModeMethod == null) {
      Log.w(TAG, "No this method, can not setWifiDisplayVideoMode");
    } else {
      try {
        // The int is boxed to fill the single varargs argument.
        sSetWifiDisplayVideoModeMethod.invoke(dm, videoMode);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

}
