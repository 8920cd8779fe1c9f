/*
 * Defines the numeric message IDs and string key names used by the DLNA controller code, plus one
 * lookup that turns certain IDs back into their constant names. The IDs sit in numbered blocks,
 * most opened by a *_BEGIN or *_RELATED_BEGIN marker: client and binder IDs near 0, device IDs at
 * 50, server IDs at 100–302, renderer commands and feedback at 500–810, and player IDs at 1000.
 * The remaining strings are key names, sort criteria, shortcut names and broadcast event names. No
 * member holds mutable state, and getCmdName depends only on its argument.
 */
package com.teltario.DLNA.DMC;

/**
 * Every field is a public static final primitive or String set from a literal, so each is a
 * compile-time constant that javac copies into the classes using it; after changing a value,
 * recompile every user or it keeps the old one.
 */
public class DMCConstData {
    /**
     * A plain limit of 30 results; the constant enforces nothing by itself, so any capping must
     * happen where it is read.
     */
    public static final int CONST_VALUE_MAX_QUERY_RESULT = 30;
    /**
     * Each marker sits one below its block's first member, e.g. 0 before 1–2 and 50 before 51–54;
     * keep new IDs unique across the whole class, because getCmdName switches on these values and
     * two equal case labels would not compile.
     */
    public static final int CLIENT_CMD_RELATED_BEGIN = 0;
    public static final int CLIENT_CMD_REGISTER_CLIENT = 1;
    public static final int CLIENT_CMD_UNREGISTER_CLIENT = 2;
    public static final int CLIENT_CMD_GET_AIDL_BINDER = 10;
    public static final int DLNA_CMD_FEEDBACK_AIDL_BINDER = 11;
    public static final int DEVICES_CMD_RELATED_BEGIN = 50;
    public static final int DEVICES_CMD_REFRESH_ALL_DEVICES = 51;
    public static final int DEVICES_CMD_GET_DMS_LIST = 52;
    public static final int DEVICES_CMD_GET_DMR_LIST = 53;
    public static final int DEVICES_CMD_CHECK_DMR_EXIST = 54;
    public static final int DMS_CMD_RELATED_BEGIN = 100;
    public static final int DMS_CMD_SELECT_TARGET_DMS = 101;
    public static final int DMS_CMD_BROWSE_FOLDER = 102;
    public static final int DMS_CMD_GO_BACK_PREVIOUS_FOLDER = 103;
    /**
     * All six DMS feedback IDs, 200 through 205 including the marker, have cases in getCmdName, so
     * they print by name.
     */
    public static final int DMS_FEEDBACK_BEGIN = 200;
    public static final int DMS_FEEDBACK_UPDATE_DMS_LIST = 201;
    public static final int DMS_FEEDBACK_BROWSE_RESULT = 202;
    public static final int DMS_FEEDBACK_BROWSE_CACHE_RESULT = 203;
    public static final int DMS_FEEDBACK_SEARCH_RESULT = 204;
    public static final int DMS_FEEDBACK_SELECTED_DMS_REMOVED = 205;
    /**
     * The extra server commands 300–302 have no case in getCmdName, so 302 prints as "Unknown cmd:
     * 302".
     */
    public static final int DMS_EXTRACMD_RELATED_BEGIN = 300;
    public static final int DMS_EXTRACMD_SEARCH_TARGET_KEYWORD = 301;
    public static final int DMS_EXTRACMD_UPDATE_SORTBY = 302;
    public static final int DMC_CMD_RELATED_BEGIN = 500;
    public static final int DMC_CMD_SELECT_TARGET_DMR = 501;
    public static final int DMC_CMD_SET_LOCAL_URI = 502;
    public static final int DMC_CMD_SET_DMS_URI = 503;
    public static final int DMC_CMD_SET_INTERNET_URI_VIA_PUSHBUFFER = 504;
    public static final int DMC_CMD_SET_INTERNET_URI_VIA_PIPESTREAM = 505;
    public static final int DMC_CMD_SET_AUDIO_URI_VIA_PUSHBUFFER = 506;
    public static final int DMC_CMD_SET_IMAGE_URI_VIA_PUSHBUFFER = 507;
    public static final int DMC_CMD_SET_VIDEO_URI_VIA_PUSHBUFFER = 508;
    public static final int DMC_FEEDBACK_BEGIN = 600;
    public static final int DMC_FEEDBACK_UPDATE_DMR_LIST = 601;
    public static final int DMC_FEEDBACK_RENDER_NAME = 602;
    public static final int DMC_FEEDBACK_UNBIND_OLD_CLIENT = 603;
    /**
     * The feedback block jumps from 603 to 620, so 604–619 are free; a new value there also needs
     * a getCmdName case to print by name.
     */
    public static final int DMC_FEEDBACK_RENDERER_CAPABILITY = 620;
    public static final int DMC_FEEDBACK_CURRENT_POSITION = 621;
    public static final int DMC_FEEDBACK_MUTE_VOLUME = 622;
    public static final int DMC_FEEDBACK_MIRACAST_IS_RENDER_EXIST = 623;
    /**
     * Although declared after 623, these values 550–554 fall numerically between the renderer
     * commands (501–508) and the 600 feedback block, and none of them equals any other ID here.
     */
    public static final int DMC_FEEDBACK_PLAYCMDSTATE_BEGIN = 550;
    public static final int DMC_FEEDBACK_PLAYCMDSTATE_PREPARED = 551;
    public static final int DMC_FEEDBACK_PLAYCMDSTATE_PLAYING = 552;
    public static final int DMC_FEEDBACK_PLAYCMDSTATE_PAUSE = 553;
    public static final int DMC_FEEDBACK_PLAYCMDSTATE_STOP = 554;
    /**
     * 702–704 are unassigned, so passing 703 to getCmdName yields "Unknown cmd: 703".
     */
    public static final int DMC_FEEDBACK_STATE_BEGIN = 700;
    public static final int DMC_FEEDBACK_SEEK_COMPLETE = 701;
    public static final int DMC_FEEDBACK_STATE_PLAYING = 705;
    public static final int DMC_FEEDBACK_STATE_PAUSE = 706;
    public static final int DMC_FEEDBACK_STATE_STOP = 707;
    public static final int DMC_FEEDBACK_STATE_PLAYBACK_COMPLETE = 708;
    public static final int DMC_FEEDBACK_STATE_TRANSITIONING = 709;
    public static final int DMC_FEEDBACK_STATE_NO_MEDIA = 710;
    public static final int DMC_FEEDBACK_STATE_UNKNOWN = 711;
    public static final int DMC_FEEDBACK_ERROR = 720;
    /**
     * Declared between the 700 and 800 blocks but numbered 1000–1001; neither has a getCmdName
     * case, so 1001 prints as "Unknown cmd: 1001".
     */
    public static final int DLNAPLAYER_CMD_RELATED_BEGIN = 1000;
    public static final int DLNAPLAYER_FEEDBACK_SEEK_COMPLETE = 1001;
    /**
     * None of the extra renderer commands 800–810 is handled by getCmdName; 804, for instance,
     * falls to the default and prints "Unknown cmd: 804".
     */
    public static final int DMC_EXTRACMD_RELATED_BEGIN = 800;
    public static final int DMC_EXTRACMD_PLAY = 801;
    public static final int DMC_EXTRACMD_PAUSE = 802;
    public static final int DMC_EXTRACMD_STOP = 803;
    public static final int DMC_EXTRACMD_SEEKTO = 804;
    public static final int DMC_EXTRACMD_GETPOS = 805;
    public static final int DMC_EXTRACMD_GETPLAYSTATE = 806;
    public static final int DMC_EXTRACMD_GETMUTEVOL = 807;
    public static final int DMC_EXTRACMD_SETMUTE = 808;
    public static final int DMC_EXTRACMD_SETVOL = 809;
    public static final int DMC_EXTRACMD_GETPLAYCMDSTATE = 810;
    public static final String KEY_AIDL_BINDER = "key_aidl_binder";
    public static final String KEY_CONTENT_SORT_BY = "key_content_sort_by";
    public static final String MEDIACONTENT_SORT_BY_NAME_ASC = "";
    /**
     * Uses the UPnP ContentDirectory sort-criteria form, where a leading + means ascending and a
     * leading − means descending on the named property, here dc:date.
     */
    public static final String MEDIACONTENT_SORT_BY_DATE_ASC = "+dc:date";
    public static final String MEDIACONTENT_SORT_BY_DATE_DESC = "-dc:date";
    public static final String KEY_DEVICE_UUID = "key_device_uuid";
    /**
     * Code that reads this key sees only the string value; renaming the Java constant leaves that
     * value, and anything matched on it, unchanged.
     */
    public static final String KEY_DMS_FRIRNDLYNAME_LIST = "key_dms_friendlyname_list";
    public static final String KEY_DMS_UUID_LIST = "key_dms_uuid_list";
    public static final String KEY_DMR_FRIRNDLYNAME_LIST = "key_dmr_friendlyname_list";
    public static final String KEY_DMR_UUID_LIST = "key_dmr_uuid_list";
    public static final String KEY_BROWSE_CONTAINER_INDEX = "key_browse_container_index";
    public static final String KEY_BROWSE_CONTAINER_ID = "key_browse_container_id";
    public static final String KEY_QUERY_PARA_START_INDEX = "key_query_para_start_index";
    public static final String KEY_QUERY_PARA_MAX_RESULT = "key_query_para_max_result";
    public static final String KEY_QUERY_RESULT_COUNT = "key_query_result_count";
    public static final String KEY_QUERY_TOTAL_MATCHES = "key_query_total_matches";
    public static final String KEY_MEDIAINFO_INDEX = "key_mediainfo_index";
    public static final String KEY_MEDIAINFO_PATH = "key_mediainfo_path";
    public static final String KEY_MEDIAINFO_URI = "key_mediainfo_uri";
    public static final String KEY_MEDIAINFO_DURATION = "key_mediainfo_duration";
    public static final String KEY_CONTENT_START_INDEX = "key_content_start_index";
    public static final String KEY_CONTENT_RESULT_COUNT = "key_content_result_count";
    public static final String KEY_CONTENT_TOTAL_MATCHES = "key_content_total_matches";
    public static final String KEY_CONTENT_URL = "key_content_url";
    public static final String KEY_DMS_MEDIA_CONTENT_TAG = "key_dms_media_content_tag";
    public static final String KEY_SEARCH_KEYWORD = "key_search_keyword";
    public static final String KEY_RENDERER_CAPABILITY_SETVOLUME = "key_renderer_capability_setvolume";
    /**
     * As with the other keys, the string value is what gets matched, so it must stay as written
     * even if the constant is renamed.
     */
    public static final String KEY_RENDERER_CAPABILITY_SEEEK = "key_renderer_capability_seek";
    public static final String KEY_RENDERER_CAPABILITY_SETMUTE = "key_renderer_capability_setmute";
    public static final String KEY_RENDERER_CURRENT_POS = "key_renderer_current_pos";
    public static final String KEY_RENDERER_CURRENT_DURATION = "key_renderer_current_duration";
    public static final String KEY_RENDERER_CURRENT_VOLUME = "key_renderer_current_volume";
    public static final String KEY_RENDERER_CURRENT_MUTE = "key_renderer_current_mute";
    public static final String KEY_RENDERER_PLAYINGITEM_MIMETYPE = "key_renderer_playingitem_mimetype";
    public static final String KEY_SYSTEM_NEW_VOL = "key_system_new_vol";
    public static final String KEY_RENDERER_IS_EXIST = "key_renderer_is_exist";
    public static final String KEY_IS_PLAY_DIRECTLY = "key_is_play_directly";
    /**
     * These keys use dotted lower-case names rather than the key_ underscore form used above, so
     * the two families cannot collide.
     */
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_RENDERER_INDEX = "pushbuffer.uri.bundle.key.renderer.index";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_URL = "pushbuffer.uri.bundle.key.url";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_TITLE = "pushbuffer.uri.bundle.key.title";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_MIMETYPE = "pushbuffer.uri.bundle.key.mimetype";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_VIDEOFREAMERATE = "pushbuffer.uri.bundle.key.videoframerate";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_VIDEOCODEC = "pushbuffer.uri.bundle.key.videocodec";
    /**
     * Its value ends in "bitrate" while the audio key ends in "audiobitrate", so video and audio
     * bitrate remain separate keys.
     */
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_VIDEOBITRATE = "pushbuffer.uri.bundle.key.bitrate";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_WIDTH = "pushbuffer.uri.bundle.key.width";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_HEIGHT = "pushbuffer.uri.bundle.key.height";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_AUDIOCODEC = "pushbuffer.uri.bundle.key.audiocodec";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_ALBUM = "pushbuffer.uri.bundle.key.album";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_ARTIST = "pushbuffer.uri.bundle.key.artist";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_AUDIOSAMPLINGRATE = "pushbuffer.uri.bundle.key.audiosamplingrate";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_AUDIOCHANNELCOUNT = "pushbuffer.uri.bundle.key.audiochannelcount";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_AUDIOBITRATE = "pushbuffer.uri.bundle.key.audiobitrate";
    public static final String PUSHBUFFER_URI_BUNDLE_KEY_UUID = "pushbuffer.uri.bundle.key.uuid";
    public static final String KEY_SEEK_POSITION = "key_seek_position";
    /**
     * Holds the same strings as DMCErrorCode.KEY_ERROR_CODE and KEY_ERROR_MESSAGE, so either
     * constant reads the same entry.
     */
    public static final String KEY_ERROR_CODE = "key_error_code";
    public static final String KEY_ERROR_MESSAGE = "key_error_message";
    public static final String KEY_FROM_PLAYTO = "key_from_playto";
    public static final String KEY_UPNP_PROTOCOL_ERRORMSG = "key_upnp_protocol_errormsg";

    /**
     * Maps an ID to the text of its constant name through a switch on the compile-time constants;
     * only DLNA_CMD_FEEDBACK_AIDL_BINDER and the DMS, DMC and playback feedback IDs are covered.
     * For example, 552 returns "DMC_FEEDBACK_PLAYCMDSTATE_PLAYING", while client, device and
     * command IDs such as 1, 51 or 801 are not matched.
     */
    public static String getCmdName(int nCmdID) {
        switch (nCmdID) {
            case DLNA_CMD_FEEDBACK_AIDL_BINDER : return "DLNA_CMD_FEEDBACK_AIDL_BINDER";
            case DMS_FEEDBACK_BEGIN : return "DMS_FEEDBACK_BEGIN";
            case DMS_FEEDBACK_UPDATE_DMS_LIST : return "DMS_FEEDBACK_UPDATE_DMS_LIST";
            case DMS_FEEDBACK_BROWSE_RESULT : return "DMS_FEEDBACK_BROWSE_RESULT";
            case DMS_FEEDBACK_BROWSE_CACHE_RESULT : return "DMS_FEEDBACK_BROWSE_CACHE_RESULT";
            case DMS_FEEDBACK_SEARCH_RESULT : return "DMS_FEEDBACK_SEARCH_RESULT";
            case DMS_FEEDBACK_SELECTED_DMS_REMOVED : return "DMS_FEEDBACK_SELECTED_DMS_REMOVED";
            case DMC_FEEDBACK_UPDATE_DMR_LIST : return "DMC_FEEDBACK_UPDATE_DMR_LIST";
            case DMC_FEEDBACK_RENDER_NAME : return "DMC_FEEDBACK_RENDER_NAME";
            case DMC_FEEDBACK_UNBIND_OLD_CLIENT : return "DMC_FEEDBACK_UNBIND_OLD_CLIENT";
            case DMC_FEEDBACK_RENDERER_CAPABILITY : return "DMC_FEEDBACK_RENDERER_CAPABILITY";
            case DMC_FEEDBACK_CURRENT_POSITION : return "DMC_FEEDBACK_CURRENT_POSITION";
            case DMC_FEEDBACK_MUTE_VOLUME : return "DMC_FEEDBACK_MUTE_VOLUME";
            case DMC_FEEDBACK_MIRACAST_IS_RENDER_EXIST : return "DMC_FEEDBACK_MIRACAST_IS_RENDER_EXIST";
            case DMC_FEEDBACK_PLAYCMDSTATE_BEGIN : return "DMC_FEEDBACK_PLAYCMDSTATE_BEGIN";
            case DMC_FEEDBACK_PLAYCMDSTATE_PREPARED : return "DMC_FEEDBACK_PLAYCMDSTATE_PREPARED";
            case DMC_FEEDBACK_PLAYCMDSTATE_PLAYING : return "DMC_FEEDBACK_PLAYCMDSTATE_PLAYING";
            case DMC_FEEDBACK_PLAYCMDSTATE_PAUSE : return "DMC_FEEDBACK_PLAYCMDSTATE_PAUSE";
            case DMC_FEEDBACK_PLAYCMDSTATE_STOP : return "DMC_FEEDBACK_PLAYCMDSTATE_STOP";
            case DMC_FEEDBACK_STATE_BEGIN : return "DMC_FEEDBACK_STATE_BEGIN";
            case DMC_FEEDBACK_SEEK_COMPLETE : return "DMC_FEEDBACK_SEEK_COMPLETE";
            case DMC_FEEDBACK_STATE_PLAYING  : return "DMC_FEEDBACK_STATE_PLAYING";
            case DMC_FEEDBACK_STATE_PAUSE  : return "DMC_FEEDBACK_STATE_PAUSE";
            case DMC_FEEDBACK_STATE_STOP  : return "DMC_FEEDBACK_STATE_STOP";
            case DMC_FEEDBACK_STATE_PLAYBACK_COMPLETE  : return "DMC_FEEDBACK_STATE_PLAYBACK_COMPLETE";
            case DMC_FEEDBACK_STATE_TRANSITIONING  : return "DMC_FEEDBACK_STATE_TRANSITIONING";
            case DMC_FEEDBACK_STATE_NO_MEDIA  : return "DMC_FEEDBACK_STATE_NO_MEDIA";
            case DMC_FEEDBACK_STATE_UNKNOWN  : return "DMC_FEEDBACK_STATE_UNKNOWN";
            case DMC_FEEDBACK_ERROR : return "DMC_FEEDBACK_ERROR";
            // Any unmatched value, including negatives, returns this prefix plus the number, e.g.
            // −1 gives "Unknown cmd: -1", so the method never returns null.
            default : return "Unknown cmd: " + nCmdID;
        }
    }
    /**
     * Dotted shortcut names for the root, photo, video and music entries; like the keys, only
     * their string values are visible to readers.
     */
    public static final String DLNA_ROOT_CONTENT_SHORTCUT = "dlna.root.content.shortcut";
    public static final String DLNA_PHOTO_CONTENT_SHORTCUT = "dlna.photo.content.shortcut";
    public static final String DLNA_VIDEO_CONTENT_SHORTCUT = "dlna.video.content.shortcut";
    public static final String DLNA_MUSIC_CONTENT_SHORTCUT = "dlna.music.content.shortcut";

    /**
     * Broadcast event names spelled in dotted form; a sender and a receiver must use the identical
     * string to meet.
     */
    public static final String BC_EVT_REFRESH_ALL_DEVICES = "broadcast.event.refresh.all.devices";
    public static final String BC_EVT_GET_DMS_LIST = "broadcast.event.get.dms.list";
    public static final String BC_EVT_GET_DMR_LIST = "broadcast.event.get.dmr.list";
    public static final String BC_EVT_UPDATE_DMS_LIST = "broadcast.event.update.dms.list";
    public static final String BC_EVT_UPDATE_DMR_LIST = "broadcast.event.update.dmr.list";
}
