/*
 * Intent action strings for a Miracast display connection and a DLNA permission request.
 */
package com.teltario.playto;

public final class PlayToActions
{

    public static String miracastConnectedAction = "android.hardware.display.action.MIRACAST_DISPLAY_CONNECTED";
    public static String dlnaPermissionAction = "com.teltario.DLNA.DMC.action.REQUEST_PERMISSION";
}
