/*
 * Static helpers for playing media on a second display. They build and show Presentation windows
 * without an activity, size a view to a video's aspect ratio, and query the system for displays,
 * recent tasks, running processes, services and installed packages. Most helpers take a Context
 * and fetch a system service or the package manager on each call. The only state kept between
 * calls is the constants and the private preferences file named by TAG. adjustViewLayout passes a
 * display's size to adjustViewSize, and serviceShowDialog is how a dialog such as the one from
 * createEmptyPresentation is shown from a service.
 */
package com.teltario.playto.multitask;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;

import java.util.List;

public class Utils {

    /**
     * Also names the private SharedPreferences file used by getPreferences and getPreferencesEdit.
     */
    private static final String TAG = "Util";
    /**
     * Recent-task query flags: tasks whose activity can no longer start are left out, and tasks
     * excluded from the recents screen are kept.
     */
    private static final int FLAG_AM = ActivityManager.RECENT_IGNORE_UNAVAILABLE | ActivityManager.RECENT_WITH_EXCLUDED;

    /**
     * A bare Presentation on disp with no content. The title feature is requested in onCreate,
     * before any content view is set, which is when Window.requestFeature is accepted.
     */
    public static Presentation createEmptyPresentation(Context ctx, Display disp) {
        return new Presentation(ctx, disp) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Hide the title bar
                getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        };
    }

    /**
     * True as soon as any display has the HDMI or WIFI type from DisplayHelper.getType, or the
     * overlay type while Configure.sDebugLog is set. False when no display matches.
     */
    public static boolean isDisplayConnected(Context ctx) {
        DisplayManager mDispMgr = (DisplayManager) ctx.getSystemService(ctx.DISPLAY_SERVICE);
        for (Display disp : mDispMgr.getDisplays())
            if (DisplayHelper.TYPE_HDMI == DisplayHelper.getType(disp)
                    || DisplayHelper.TYPE_WIFI == DisplayHelper.getType(disp)
                    || (Configure.sDebugLog && DisplayHelper.TYPE_OVERLAY == DisplayHelper.getType(disp)))
                return true;

        return false;
    }

    /**
     * Reads the display flag saying protected (DRM) buffers can be shown on it.
     */
    public static boolean isSupportDRM(Display disp) {
        return (disp.getFlags() & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the runnable runs on that thread and
     * the caller's thread must have a Looper.
     */
    public static void postDelay(Runnable runnable, long delayMillis) {
        (new Handler()).postDelayed(runnable, delayMillis);
    }

    /**
     * Replaces the view's layout params with wrap-content ones centered in the parent, which take
     * effect only when the parent is a RelativeLayout.
     */
    public static void adjustViewCenterInParent(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(lp);
    }

    /**
     * Fits the video inside the display without changing its aspect ratio, using the smaller scale
     * factor. Example: a 1920x1080 display and 640x480 video give scales 3.0 and 2.25, so the view
     * becomes 1440x1080. Video sizes must be nonzero, and the view must already have layout params
     * because they are edited in place.
     */
    public static void adjustViewSize(int dispWidth, int dispHeight, View view, int videoWidth, int videoHeight) {
        double scaleWidth = (double) dispWidth / (double) videoWidth;
        double scaleHeight = (double) dispHeight / (double) videoHeight;
        double scale = Math.min(scaleWidth, scaleHeight);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = (int) ((double) videoWidth * scale);
        lp.height = (int) ((double) videoHeight * scale);
        view.setLayoutParams(lp);
    }

    /**
     * Display.getSize gives the app-usable area of disp, which becomes the bound passed to
     * adjustViewSize.
     */
    public static void adjustViewLayout(Display disp, View view, int videoWidth, int videoHeight) {
        Point dispSize = new Point();
        disp.getSize(dispSize);
        Utils.adjustViewSize(dispSize.x, dispSize.y, view, videoWidth, videoHeight);
    }

    /**
     * Depth 0 is the most recent task, and depth + 1 tasks are requested so that index depth can
     * exist. Example: depth 2 asks for 3 tasks; if only 2 come back, the result is null.
     */
    public static Intent getBaseIntent(Context mContext, int depth) {
        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> vecTask = mActivityManager.getRecentTasks(depth + 1, FLAG_AM);
        return vecTask.size() <= depth ? null : vecTask.get(depth).baseIntent;
    }

    /**
     * True only when the package is installed and its application is enabled. An unknown name
     * prints the exception and returns false.
     */
    public static boolean isPackageExist(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return info.enabled;
    }

    /** The file path of a media store content URI, or null when it has none; a network URL is its own path. */
    public static String getPath(Context context, String uri) {
        if (uri == null || URLUtil.isNetworkUrl(uri)) {
            return uri;
        }
        // A null cursor, a missing DATA column or an empty result all return null. The finally
        // block closes any cursor that was opened.
        Cursor c = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            int dataIdx = c.getColumnIndex(MediaStore.Images.Media.DATA);
            return dataIdx >= 0 && c.moveToFirst() ? c.getString(dataIdx) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Walks the recent tasks in the order the ActivityManager returns them. It rebuilds a new
     * Intent from the first task whose short component string contains appPackage as a substring.
     * Only the action, data and component are copied, so the task intent's extras and flags are
     * not carried over. Returns null when no task matches.
     */
    public static Intent getIntentFromRecentTask(Context context, String appPackage) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> vecTask;
        vecTask = mActivityManager.getRecentTasks(Integer.MAX_VALUE, FLAG_AM);
        Intent intentHook = null;
        String cmp;
        String action;
        Uri data;

        if (vecTask != null) {
            for (int i = 0; i < vecTask.size(); ++i) {
                cmp = vecTask.get(i).baseIntent.getComponent().flattenToShortString();
                action = vecTask.get(i).baseIntent.getAction();
                data = vecTask.get(i).baseIntent.getData();
                Log.d(TAG, String.format(
                        "getIntentFromRecentTask[%d], id=%d, pkg:%s, cmp:%s, uri:%s, action:%s",
                        i, vecTask.get(i).id, appPackage, cmp, data, action
                ));
                if (cmp.contains(appPackage)) {
                    intentHook = new Intent(action);
                    intentHook.setData(data);
                    intentHook.setComponent(vecTask.get(i).baseIntent.getComponent());
                    return intentHook;
                }
            }
        }
        return intentHook;
    }

    /**
     * The dialog window is raised to a system alert type so it can be shown without an activity. A
     * Presentation from API 30 keeps its type: its window context takes no other and needs no activity.
     */
    public static void serviceShowDialog(Dialog dialog) {
        if (!(dialog instanceof Presentation) || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    /**
     * getLooper blocks until the new thread has prepared its Looper. The thread keeps running
     * until the caller quits the returned Looper.
     */
    public static Looper createBackgroundLooper(String str) {
        // Create a background looper thread
        HandlerThread mHandlerThread = new HandlerThread(str, Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        return mHandlerThread.getLooper();
    }

    /**
     * Returns null when no running process has this pid.
     */
    public static String getProcessName(Context mContext, int pid) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
        String processName = null;
        for (ActivityManager.RunningAppProcessInfo appInfo : am.getRunningAppProcesses())
            if (appInfo.pid == pid) {
                processName = appInfo.processName;
                break;
            }
        return processName;
    }

    /**
     * Maps pid to a running process name, then returns the icon of the first installed application
     * with that processName. Returns null when the pid is not running or no application matches.
     * The full installed list is fetched on every call.
     */
    public static Drawable getApplicationIcon(Context mContext, int pid) {
        Drawable appIcon = null;

        ActivityManager.RunningAppProcessInfo theAppInfo = null;
        ActivityManager am = (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appInfo : am.getRunningAppProcesses()) {
            if (appInfo.pid == pid) {
                theAppInfo = appInfo;
                break;
            }
        }

        if (theAppInfo != null) {
            PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages)
                if (packageInfo.processName.equals(theAppInfo.processName)) {
                    appIcon = packageInfo.loadIcon(pm);
                    break;
                }
        }

        return appIcon;
    }

    /**
     * Same two-step lookup as getApplicationIcon, but keyed by process name. The running-process
     * scan only confirms the name is running; the label comes from the first installed application
     * with that process name.
     */
    public static String getApplicationLabel(Context mContext, String processName) {
        String appCharSequence = null;
        ActivityManager.RunningAppProcessInfo theAppInfo = null;
        ActivityManager am = (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appInfo : am.getRunningAppProcesses()) {
            if (appInfo.processName.equals(processName)) {
                theAppInfo = appInfo;
                break;
            }
        }

        if (theAppInfo != null) {
            PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages)
                if (packageInfo.processName.equals(theAppInfo.processName)) {
                    // Concatenating with "" turns the CharSequence label into a String.
                    appCharSequence = "" + pm.getApplicationLabel(packageInfo);
                    break;
                }
        }

        return appCharSequence;
    }

    /**
     * Each call returns a new Editor, and its changes are stored only after apply or commit.
     */
    public static SharedPreferences.Editor getPreferencesEdit(Context mContext) {
        return mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
    }

    public static SharedPreferences getPreferences(Context mContext) {
        return mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Compares the fully qualified class name against every running service the system reports,
     * from any package.
     */
    public static boolean isRunningService(Context context, Class<?> cls) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE))
            if (cls.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    /**
     * Sets only the small icon, which a notification must have to be posted.
     */
    public static Notification createEmptyNotification(Context mContext, int icon) {
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setSmallIcon(icon);
        return mBuilder.build();
    }

    /**
     * The Parcel comes from the shared pool and its position stays after the write. The caller
     * must set the position back to 0 before reading and recycle the Parcel when done.
     */
    public static Parcel obtainParcel(int value) {
        Parcel data = Parcel.obtain();
        data.writeInt(value);
        return data;
    }

    /**
     * Writes first, then second; they must be read back in that order.
     */
    public static Parcel obtainParcel(int first, int second) {
        Parcel data = Parcel.obtain();
        data.writeInt(first);
        data.writeInt(second);
        return data;
    }
}
