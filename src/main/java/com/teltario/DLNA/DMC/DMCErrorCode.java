/*
 * Declares numeric error codes for renderer feedback (9000s), server feedback (9100s) and server
 * commands (9500s).
 */
package com.teltario.DLNA.DMC;

public interface DMCErrorCode {
    String KEY_ERROR_CODE = "key_error_code";
    String KEY_ERROR_MESSAGE = "key_error_message";
    int DMC_FEEDBACK_ERROR_RELATED_BEGIN = 9000;
    int DMC_FEEDBACK_ERROR_NO_THIS_RENDERER = 9001;
    int DMC_FEEDBACK_ERROR_RENDERER_REMOVED = 9002;
    int DMC_FEEDBACK_ERROR_UNKNOWN_ERROR = 9003;
    int DMC_FEEDBACK_ERROR_UPNP_PROTOCOL_ERROR = 9004;
    int DMC_FEEDBACK_ERROR_UPNP_SEEK_ERROR = 9005;
    int DMC_FEEDBACK_ERROR_FAILED_TO_PLAY_MEDIA_FILE = 9006;
    int DMC_FEEDBACK_ERROR_DMR_NOT_SUPPORT_THIS_MEDIA_FILE = 9007;
    
    /**
     * Declared before the 9100 block, yet numbered higher; order of declaration carries no
     * meaning.
     */
    int DMS_CMD_ERROR_RELATED_BEGIN = 9500;
    int DMS_CMD_ERROR_NO_THIS_DMS = 9501;
    
    
    int DMS_FEEDBACK_ERROR_RELATED_BEGIN = 9100;
    int DMS_FEEDBACK_ERROR_SERVER_REMOVED = 9101;
    int DMS_FEEDBACK_ERROR_DMC_CMD_ERROR = 9102;
}
