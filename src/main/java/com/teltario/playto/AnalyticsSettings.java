/*
 * Tracks a system setting that holds the analytics opt-out flag. The setting's key name is read by
 * reflection from the platform's Settings.System class, once, when the class loads. If the
 * platform lacks that field, the key stays null: observers are then never registered, and
 * isOptedOut always returns false.
 */
package com.teltario.playto;

import android.content.Context;
import android.database.ContentObserver;

public final class AnalyticsSettings
{

    public AnalyticsSettings()
    {
    }

    public static void registerObserver(Context context, ContentObserver contentobserver)
    {
        if(ASUS_ANALYTICS != null)
            context.getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(ASUS_ANALYTICS), false, contentobserver);
    }

    public static void unregisterObserver(Context context, ContentObserver contentobserver)
    {
        context.getContentResolver().unregisterContentObserver(contentobserver);
    }

    public static boolean isOptedOut(Context context)
    {
        boolean flag = false;
        // Only a stored value of exactly 1 counts as opted out; an absent setting reads as the
        // default 0.
        if(ASUS_ANALYTICS != null && android.provider.Settings.System.getInt(context.getContentResolver(), ASUS_ANALYTICS, 0) == 1)
            flag = true;
        return flag;
    }

    private static String ASUS_ANALYTICS = null;
    static 
    {
        try
        {
            ASUS_ANALYTICS = (String)Class.forName("android.provider.Settings$System").getField("ASUS_ANALYTICS").get(String.class);
        }
        catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | ClassNotFoundException exception)
        {
            // The settings key is missing on this platform; the key stays null.
        }
    }
}
