/*
 * Shared constants for the play-to feature. They cover intent action names and their extra keys,
 * connection-state and target-type codes for remote targets, command codes exchanged with a binder
 * in a message bundle, and preference keys. Other classes compare against these values, so
 * changing a value changes behaviour wherever it is matched.
 */
package com.teltario.playto;

public class PlayToConstantData {
    
    public static final String ACTION_START_PLAYTO = "com.teltario.playto.action.PLAYTO";
    public static final String ACTION_START_PLAYTO_DIALOG = "com.teltario.playto.action.START_PLAYTO_DIALOG";
    public static final String ACTION_START_PLAYTO_DIALOG_SETTINGS = "com.teltario.playto.action.START_PLAYTO_DIALOG_SETTINGS";
    public static final String ACTION_START_PLAYTO_SETTINGS = "com.teltario.playto.action.PLAYTO_SETTINGS";
    public static final String ACTION_DISCONNECT_FROM_PLAYTO = "com.teltario.playto.action.DISCONNECT_FROM_PLAYTO";
    public static final String ACTION_START_PLAYTO_SERVICE = "com.teltario.playto.action.START_PLAYTO_SERVICE";
    
    /**
     * Action for a status-change broadcast whose extras are read with the three keys below it:
     * target type, connection status and friendly name.
     */
    public static final String ACTION_PLAYTO_STATUS_CHANGED = "com.teltario.playto.action.PLAYTO_STATUS_CHANGED";
    public static final String KEY_ACTIVE_TARGET_TYPE = "active_target_type";
    public static final String KEY_ACTIVE_TARGET_STATUS = "active_target_status";
    public static final String KEY_ACTIVE_TARGET_FRIENDLY_NAME = "active_target_friendly_name";
    

    /**
     * WfdManager stores the WifiDisplayStatus active-display state as a target's priority and then
     * compares it with these values. They must therefore stay numerically equal to the platform
     * display-state values, or connected and connecting targets will not be found.
     */
    public static final int REMOTE_TARGET_STATE_NOT_CONNECTED = 0;
	public static final int REMOTE_TARGET_STATE_CONNECTING = 1;
	public static final int REMOTE_TARGET_STATE_CONNECTED = 2;

	public static final int REMOTE_TARGET_TYPE_WFD = 1;
	public static final int REMOTE_TARGET_TYPE_DMR=2;

    /**
     * Bundle keys that travel with a command code under KEY_CMD; KEY_AIDL_BINDER carries the
     * binder itself.
     */
    public static final String KEY_AIDL_BINDER = "key.aidl.binder";
    public static final String KEY_CMD="key.cmd";
    public static final String KEY_TITLE="key.title";
    public static final String KEY_URL = "key.url";
    public static final String KEY_MIMETYPE = "key.mimetype";
    public static final String KEY_WIDTH = "key.width";
    public static final String KEY_HEIGHT = "key.height";    
    
    /**
     * Request codes run from 1 to 7, with the disconnect command (4) declared last, so a new code
     * must be checked against all of them to stay unique.
     */
    public static final int CMD_REGISTER_CLIENT = 1;
	public static final int CMD_UNREGISTER_CLIENT = 2;
	public static final int CMD_GET_AIDL_BINDER = 3;
	public static final int CMD_START_PUSH_LOCAL_PHOTO = 5;
	public static final int CMD_START_PUSH_INTERNET_PHOTO = 6;
	public static final int CMD_STOP_PUSH_PHOTO = 7;
	public static final int CMD_DISCONNECT_REMOTE_TARGET=4;
	//binder->client
	public static final int CMD_FEEDBACK_AIDL_BINDER = 101;
    public static final int CMD_FEEDBACK_PHOTO_ERROR = 102;
    public static final int CMD_FEEDBACK_PHOTO_PLAYED = 103;
    public static final int CMD_FEEDBACK_PHOTO_STOPPED = 104;

  //Miracast/DLNA
    public static final String KEY_PLAYTO_COMMAND = "playto_command";
    public static final String PLAYTO_EXTRA_COMMAND_USER_SWITCH_BACKGROUND = "user_switch_background";
    public static final String KEY_IS_REMOTE_TARGET_SELECTED = "is_remote_target_selected";

    //SharedPreferences
    public static final String KEY_SCREEN_SHARING_VIDEO_MODE_ON = "screen_sharing_video_mode_on";
    /**
     * These names are used as keys in the preferences file that SharedPreferencesManager opens.
     */
    public static final String KEY_PRESENTATION_NOTICE_DIALOG_SHOW = "presentation_notice_dialog_show";
    public static final String KEY_WFD_INIT_SETTINGS_SHOW = "wfd_init_settings_show";
    public static final String KEY_WFD_ADVANCE_SETTINGS_SLIDE_OUT = "wfd_advance_settings_slide_out";

}
