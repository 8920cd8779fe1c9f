/*
 * Holds process-wide feature switches, package and device-model lists, and small persisted
 * settings for the multitask and casting features. Static flags start from their field
 * initializers, then the static block adjusts them from the build type, the device model and a sku
 * system property. The enable methods can flip DLNA, WFD and AMD at runtime. Helper methods match
 * package names against the lists, by prefix for the black and white lists and exactly for
 * in-house apps. User ID and per-subtitle-type dialog state live in a private SharedPreferences
 * file named after TAG, and video mode is read from Settings.System.
 */
package com.teltario.playto.multitask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;

public class Configure {
    private static final String TAG = "Configure";
    public static boolean sHasRemotePlayerJni = false;    
    public static boolean sHasHideAPI = false;
    public static boolean sDebugLog = false;
    public static boolean sIsCNSKU = false;
    
    public static boolean sEnableDLNA = true;
    public static boolean sEnableAMD = true;
    
    public static boolean sUseDLNAWithoutCheckBitrate = false;
    
    // Operate with 3rd party APP
    public static boolean sEnable3rdPartyMultitask = false;
    
    //
    //  NOTIFICATION
    //
    public static boolean sNotificationShowThumbnail = true;

    // 
    // Debug 
    //
    public static boolean sDebugMusicViaMiracast = false;
    public static boolean sDebugStopMultitaskViaCmdPause = false;
    public static boolean sDebugDRMDialogShow = false;
    public static boolean sDebugDisplaySupportDRMContent = false;

    //
    // Black List Apps
    //
    public static final String[] BLACK_LIST_PACKAGE_NAMES = {
        "com.google.android.videos",
    };

    //
    // Stock APP white list
    //
    public static final String[] AUDIO_WHITE_LIST_PACKAGE_NAMES = {
        "com.teltario.music",
        "com.google.android.music"
    };

    public static final String[] VIDEO_WHITE_LIST_PACKAGE_NAMES = {
        "com.teltario.ephoto",
        "com.teltario.browser",
        "com.android.chrome",
        "com.google.android.youtube",
        "com.google.android.apps.plus",
    };
    
    public static int sDebugSinkType = DisplayMetaData.WFD_SINK;

    public static final int DLNA_SUPPORTED_BITRATE_MIN_VAL = 10;

    public static boolean sEnableWfd = true;
    /**
     * Compared with Build.MODEL in the static block by exact, case-sensitive equality; a match
     * turns sEnableWfd off.
     */
    public static final String[] MODEL_BLACK_LIST = {
        "AST21",
        "K015",
        "K019",
        "K007",
        "K00R"
    };

    // In-house packages and their movie activities, matched by index
    public static final String[] ASUS_IN_HOUSE_PACKAGE_NAMES = {
            "com.teltario.ephoto",
            "com.teltario.inhouseplayer",
    };

    /**
     * Must keep the same length and order as the in-house package list, because getMovieClassName
     * returns the entry at the matching package's index.
     */
    public static final String[] ASUS_IN_HOUSE_ACTIVITY_CLASS_NAMES = {
            "com.teltario.ephoto.app.MovieActivity",
            "com.teltario.inhouseplayer.MovieActivity",
    };

    private static final String KEY_USER_ID = "key_user_id";
    private static final int USER_ID_DEFAULT  = 0;

    /**
     * commit() writes synchronously, so the value is stored when this returns; getUserID falls
     * back to 0 when nothing was stored.
     */
    public static void setUserID(Context context, int userID) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(KEY_USER_ID, userID).commit();
    }

    public static int getUserID(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(KEY_USER_ID, USER_ID_DEFAULT);
    }

    private static final String KEY_SCREEN_SHARING_SUBTITLE_DIALOG_CHECKED = "key_screen_sharing_subtitle_dialog_checked";
    private static final String KEY_SCREEN_SHARING_VIDEO_MODE = "screen_sharing_video_mode";
    private static final boolean SCREEN_SHARING_SUBTITLE_DIALOG_CHECKED_DEFAULT = false;

    public static boolean isVideoModeOn(Context context) {
        // A missing setting defaults to 1, so video mode counts as on until the setting holds some
        // other value; 0 or 2 both read as off.
        int videoMode = Settings.System.getInt(context.getContentResolver(), KEY_SCREEN_SHARING_VIDEO_MODE, 1);
        return 1 == videoMode;
    }

    public static void setSubtitleDialogChecked(Context context, String subType, boolean enable) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The key is the base key followed by subType, so each subtitle type keeps its own flag; a
        // null subType is concatenated as the text "null".
        sp.edit().putBoolean(KEY_SCREEN_SHARING_SUBTITLE_DIALOG_CHECKED + subType, enable).commit();
    }

    public static boolean getSubtitleDialogChecked(Context context, String subType) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_SCREEN_SHARING_SUBTITLE_DIALOG_CHECKED + subType, SCREEN_SHARING_SUBTITLE_DIALOG_CHECKED_DEFAULT);
    }

    static {
        // Static initialisation runs in textual order after the field initializers above, so
        // MODEL_BLACK_LIST is already set here; if this block moved above that declaration,
        // isModelBlackList would see null and WFD would stay enabled. Only userdebug builds turn
        // on debug logging.
        if(Build.TYPE.equals("userdebug")) {
            sDebugLog = true;
        }
        sEnableDLNA = true;
        sEnableAMD = true;

        sEnableWfd = !isModelBlackList(Build.MODEL);
    
        // The property falls back to "unknown", so sIsCNSKU is true only when it is exactly "CN";
        // an absent property yields false.
        sIsCNSKU =  SystemProperties.get("ro.build.asus.sku", "unknown").equals("CN") ?
                true : false;
    }

    /**
     * Prefix match, so a listed entry followed by a suffix such as ".beta" also counts; a null
     * name returns false.
     */
    public static boolean isBlackListPackageName(final String pkgName) {
        if(pkgName != null) {
            for(String key : BLACK_LIST_PACKAGE_NAMES) {
                if(pkgName.startsWith(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same prefix rule and null handling as isBlackListPackageName, applied to the video list.
     */
    public static boolean isVideoWhiteListPackageName(final String pkgName) {
        if(pkgName != null) {
            for(String key : Configure.VIDEO_WHITE_LIST_PACKAGE_NAMES) {
                if(pkgName.startsWith(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAudioWhiteListPackageName(final String pkgName) {
        if(pkgName != null) {
            for(String key : Configure.AUDIO_WHITE_LIST_PACKAGE_NAMES) {
                if(pkgName.startsWith(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match, unlike the prefix checks on package names; a null model returns
     * false.
     */
    public static boolean isModelBlackList(String model) {
        if(MODEL_BLACK_LIST != null) {
            for(String name : MODEL_BLACK_LIST) {
                if(name.equals(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Every package counts as in-house when 3rd party multitask is enabled
    public static boolean isInHouseAp(String targetPkgName) {
        // With the 3rd-party switch off, only an exact entry of the in-house package list counts,
        // and a null name matches nothing.
        if(!sEnable3rdPartyMultitask) {
            for(String targetName: ASUS_IN_HOUSE_PACKAGE_NAMES) {
                if(targetName.equals(targetPkgName)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the activity at the matching package's index, so the second package gives the second
     * activity. Returns null when nothing matches; pkdName must be non-null, or equals throws
     * NullPointerException.
     */
    public static String getMovieClassName(String pkdName) {
        for(int index = 0; index < ASUS_IN_HOUSE_PACKAGE_NAMES.length; index++) {
            if(pkdName.equals(ASUS_IN_HOUSE_PACKAGE_NAMES[index])) {
                return ASUS_IN_HOUSE_ACTIVITY_CLASS_NAMES[index];
            }
        }
        return null;
    }

    /**
     * Both getFirst methods return entry 0 of their list, so they describe the same app while the
     * two lists stay aligned.
     */
    public static String getFirstPackageName() {
        return ASUS_IN_HOUSE_PACKAGE_NAMES[0];
    }

    public static String getFirstMovieClassName() {
        return ASUS_IN_HOUSE_ACTIVITY_CLASS_NAMES[0];
    }

    public static final String[] DLNA_NOT_SUPPORTED_MIME_TYPE = {
        "video/webm",
    };

    public static void enableDLNA(boolean onOff) {
        sEnableDLNA = onOff;
    }

    /**
     * Needs both the switch and an installed DLNA service package, so enableDLNA(true) alone does
     * not make this true.
     */
    public static boolean isDLNAEnable(Context context) {
        return sEnableDLNA && Utils.isPackageExist(context, Constant.DLNA_SERVICE_PACKAGE_NAME);
    }

    public static void enableWFD(boolean onOff) {
        sEnableWfd = onOff;
    }

    public static boolean isWFDEnable() {
        return sEnableWfd;
    }

    public static void enableAMD(boolean isEnable) {
        sEnableAMD = isEnable;
    }

    /**
     * Also requires isDLNAEnable, so AMD reads as off whenever DLNA is switched off or its package
     * is absent.
     */
    public static boolean isAMDEnable(Context context) {
        return sEnableAMD && isDLNAEnable(context);
    }
}
