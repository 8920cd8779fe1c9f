/*
 * Shared integer codes, intent action and extra-key strings, and sentinel values for the multitask
 * and casting code. The only logic is typeOfDummyPlayer, which maps the player codes to their
 * constant names as text.
 */
package com.teltario.playto.multitask;

public class Constant {
    /**
     * Codes 0 to 3; typeOfDummyPlayer names only 1 to 3, so 0 yields "Unknown".
     */
    public static final int DUMMY_PLAYER_CONNECT_TYPE = 0;
    public static final int MIRROR_LOCAL_PLAYER = 1;
    public static final int MIRROR_DUMMY_PLAYER = 2;
    public static final int MULTITASK_DUMMY_PLAYER = 3;
    /**
     * Several declarations here list two or more constants under one modifier list, so each comma
     * starts a separate constant.
     */
    public static final String ACTION_PRESENTATION_SHOW = "android.app.presentation.action.PRESENTATION_SHOW", 
                               KEY_PID  = "android.app.presentation.key.PID";
    public static final String ACTION_REMOTEPLAYER_CLOSE = "intent.action.com.asus.miracast.REMOTEPLAYER_CLOSE",
                               DLNA_SERVICE_PACKAGE_NAME = "com.teltario.DLNA";
    public static final String ACTION_START_ACTIVITY = "intent.action.com.asus.miracast.START_ACTIVITY",
                               ACTION_DESTROY_ACTIVITY = "com.teltario.remoteplayback.action.ACTIVITY_DESTROY";

    public final static String ACTION_MIRACAST_DISPLAY_CONNECTED = "android.hardware.display.action.MIRACAST_DISPLAY_CONNECTED",
                                     ACTION_MIRACAST_DISPLAY_DISCONNECTED = "android.hardware.display.action.MIRACAST_DISPLAY_DISCONNECTED";

    /**
     * Sentinels meaning that no int or String value is known.
     */
    public final static int UNKNOWN_INTEGER = -1; 

    public final static String UNKNOWN_STRING = "";

    public static final String ACTION_MEDIA_PAUSE = "intent.action.com.asus.miracast.MEDIA_PAUSE";

    public static final int RESTART_TIMEOUT = 5000;

    public static final String ACTION_MEDIA_GET_POSITION = "com.teltario.remoteplayback.action.MEDIA_GET_POSITION",
                                ACTION_MEDIA_IS_PLAYING = "com.teltario.remoteplayback.action.MEDIA_IS_PLAYING",
                                KEY_GET_POSITION = "key.get_position",
                                KEY_IS_PLAYING = "key.is_playing";

    public static final String ACTION_MIRACAST_PAUSE = "com.teltario.playto.multitask.action.MIRACAST_PAUSE";
    public static final String ACTION_MIRACAST_RESUME = "com.teltario.playto.multitask.action.MIRACAST_RESUME";
    public static final String ACTION_PHOTO_TEST = "com.teltario.playto.multitask.action.PHOTO_TEST";
    public static final String ACTION_PM_AMD = "com.teltario.playto.multitask.action.PM_AMD";
    public static final String ACTION_PM_DLNA = "com.teltario.playto.multitask.action.PM_DLNA";
    public static final String ACTION_PM_WFD = "com.teltario.playto.multitask.action.PM_WFD";

    /**
     * Any code outside 1 to 3 falls through the switch and keeps "Unknown", including
     * DUMMY_PLAYER_CONNECT_TYPE (0) and UNKNOWN_INTEGER (-1); for example, 2 returns
     * "MIRROR_DUMMY_PLAYER".
     */
    public static String typeOfDummyPlayer(int target) {
        String ret = "Unknown";
        switch (target) {
            case MIRROR_LOCAL_PLAYER:
                ret = "MIRROR_LOCAL_PLAYER";
                break;
            case MIRROR_DUMMY_PLAYER:
                ret = "MIRROR_DUMMY_PLAYER";
                break;
            case MULTITASK_DUMMY_PLAYER:
                ret = "MULTITASK_DUMMY_PLAYER";
                break;
        }
        return ret;
    }

    public static final int ALERT_MESSAGE_PADDING = 100;
    public static final String ACTION_GET_UUID = "com.teltario.playto.multitask.action.GET_UUID";
}
