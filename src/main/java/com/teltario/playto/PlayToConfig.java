/*
 * Holds two build-wide flags, computed once when the class loads, and a per-key boolean preference
 * recording whether a subtitle dialog was checked.
 */
package com.teltario.playto;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;

public final class PlayToConfig
{

    public static void setSubtitleDialogChecked(Context context, String s, boolean flag)
    {
        // The suffix s gives each caller its own entry in the Configure preferences; commit writes
        // synchronously before returning.
        context.getSharedPreferences("Configure", 0).edit().putBoolean((new StringBuilder()).append("key_screen_sharing_subtitle_dialog_checked").append(s).toString(), flag).commit();
    }

    public static boolean isSubtitleDialogChecked(Context context, String s)
    {
        return context.getSharedPreferences("Configure", 0).getBoolean((new StringBuilder()).append("key_screen_sharing_subtitle_dialog_checked").append(s).toString(), false);
    }

    public static boolean isUserDebugBuild = false;
    public static boolean isChinaRegion = false;

    static 
    {
        isUserDebugBuild = Build.TYPE.equals("userdebug");
        String s = SystemProperties.get("ro.build.asus.sku", "unknown");
        boolean flag;
        // Any one of these five SKU values marks the China region; a missing property reads as
        // unknown and so does not.
        if(!s.equals("CN") && !s.equals("CTA") && !s.equals("CUCC") && !s.equals("CMCC") && !s.equals("IQY"))
            flag = false;
        else
            flag = true;
        isChinaRegion = flag;
    }
}
