package android.support.v4.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import com.teltario.playto.multitask.Log;
import com.teltario.playto.multitask.Utils;

/**
 * Shared helpers: the app's log calls, the analytics SDK's own log, a package check and a
 * content URI to file path lookup.
 */
public final class j {

    private static final String ANALYTICS_TAG = "GAV3";

    private j() {
    }

    /** Verbose. */
    public static void a(String tag, String msg) {
        Log.v(tag, msg);
    }

    /** Info. */
    public static void b(String tag, String msg) {
        Log.i(tag, msg);
    }

    /** Warn. */
    public static void c(String tag, String msg) {
        Log.w(tag, msg);
    }

    /** Debug. */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** The analytics SDK's error log. */
    public static void b(String msg) {
        Log.e(ANALYTICS_TAG, msg);
    }

    /** The analytics SDK's debug log. */
    public static void d(String msg) {
        Log.d(ANALYTICS_TAG, msg);
    }

    /** The analytics SDK's warning log. */
    public static void f(String msg) {
        Log.w(ANALYTICS_TAG, msg);
    }

    public static boolean a(Context context, String packageName) {
        return Utils.isPackageExist(context, packageName);
    }

    /** The file path of a media store content URI, or null when it has none; a network URL is its own path. */
    public static String b(Context context, String uri) {
        if (uri == null || URLUtil.isNetworkUrl(uri)) {
            return uri;
        }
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
}
