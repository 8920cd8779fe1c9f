/*
 * Turns Play To connection, media-push and connection-time occurrences into analytics events and
 * timings on the tracker set up by AsusAnalytics. Each public method only fixes the category,
 * action, label and value, then calls sendEvent or sendTiming, which drop and log the call once
 * release has nulled the tracker. Opt-out and dispatch timing stay with the superclass.
 */
package com.teltario.playto;

import android.content.Context;
import android.os.Build;

public class PlayToAnalytics extends AsusAnalytics {

	// Asus analytics ID
    private static final String GA_USER_ID = "UA-00000000-1";
    private static final String GA_USERDEBUG_ID = "UA-00000000-2";

    // For category
    private static final String CATEGORY_PREFER_SINK = "prefer_sink";
    private static final String CATEGORY_PREFER_APP = "prefer_app";
    private static final String CATEGORY_CONNECTIVITY_TIME = "connectivity_time";

    // For action
    private static final String ACTION_CONNECTED = "connected";
    private static final String ACTION_DISCONNECTED = "disconnected";
    private static final String ACTION_PUSH_PHOTO = "push_photo";
    private static final String ACTION_PUSH_MUSIC = "push_music";
    private static final String ACTION_PUSH_VIDEO = "push_video";

    // For label
    private static final String LABEL_WFD = "wfd";
    private static final String LABEL_AMD = "amd";
    private static final String LABEL_DMR = "dmr";

    private static final String LABEL_MULTITASK_CHECKED = "multitask_checked";
    private static final String LABEL_MULTITASK_UNCHECKED = "multitask_unchecked";

    // For sendTiming use
    private static final String NAME_MIRACAST = "miracast";
    private static final String NAME_DMR = "dmr";

    // For sendEvent use
    private static final Long VALUE_SYSTEM_APP = 1L;
    /**
     * Pushes carry 1 for system apps and 0 for third-party ones, so summed values give the
     * system-app count: three system and two third-party pushes sum to 3 over 5 events.
     */
    private static final Long VALUE_3RDPARTY_APP = 0L;

	/**
	 * The test matches the one behind the superclass's sDEBUG, so builds reporting to the debug ID
	 * also dispatch right after each send.
	 */
	public PlayToAnalytics(Context context) {
		/*
		 * User builds send events to the user ID, other builds to the
		 * debug ID.
		 */
    	super(context, Build.TYPE.equals("user") ? GA_USER_ID : GA_USERDEBUG_ID);
	}

	// Preference Sink
	public void connectedWfd() {
		// Connection events carry no value; the superclass log prints it as "null".
		sendEvent(CATEGORY_PREFER_SINK, ACTION_CONNECTED, LABEL_WFD, null);
	}

	public void connectedAmd() {
		sendEvent(CATEGORY_PREFER_SINK, ACTION_CONNECTED, LABEL_AMD, null);
	}

	public void connectedDmr() {
		sendEvent(CATEGORY_PREFER_SINK, ACTION_CONNECTED, LABEL_DMR, null);
	}

	public void disconnectedWfd() {
		sendEvent(CATEGORY_PREFER_SINK, ACTION_DISCONNECTED, LABEL_WFD, null);
	}

	public void disconnectedAmd() {
		sendEvent(CATEGORY_PREFER_SINK, ACTION_DISCONNECTED, LABEL_AMD, null);
	}

	public void disconnectedDmr() {
		sendEvent(CATEGORY_PREFER_SINK, ACTION_DISCONNECTED, LABEL_DMR, null);
	}

	// Preference Content Type and Media Provider
	public void pushPhoto() {
		// Photo pushes carry neither label nor value, unlike music and video pushes.
		sendEvent(CATEGORY_PREFER_APP, ACTION_PUSH_PHOTO, null, null);
	}
	// Process name as label
	public void pushMusicViaSystemAp(String label) {
		sendEvent(CATEGORY_PREFER_APP, ACTION_PUSH_MUSIC, label, VALUE_SYSTEM_APP);
	}
	// Process name as label
	public void pushMusicVia3rdPartyAp(String label) {
		sendEvent(CATEGORY_PREFER_APP, ACTION_PUSH_MUSIC, label, VALUE_3RDPARTY_APP);
	}
	// Process name as label
	public void pushVideoViaSystemAp(String label) {
		sendEvent(CATEGORY_PREFER_APP, ACTION_PUSH_VIDEO, label,VALUE_SYSTEM_APP);
	}
	// Process name as label
	public void pushVideoVia3rdPartyAp(String label) {
		sendEvent(CATEGORY_PREFER_APP, ACTION_PUSH_VIDEO, label,VALUE_3RDPARTY_APP);
	}

	/**
	 * The value is passed on as milliseconds; the superclass log shows whole seconds, so 90500
	 * logs as 90(sec).
	 */
	public void miracastCheckedTime(long mSecond) {
		sendTiming(CATEGORY_CONNECTIVITY_TIME, mSecond, NAME_MIRACAST, LABEL_MULTITASK_CHECKED);
	}

	public void miracastUncheckedTime(long mSecond) {
		sendTiming(CATEGORY_CONNECTIVITY_TIME, mSecond, NAME_MIRACAST, LABEL_MULTITASK_UNCHECKED);
	}

	public void dmrTime(long mSecond) {
		// DMR timings carry no label, since only Miracast timings record the multitask choice.
		sendTiming(CATEGORY_CONNECTIVITY_TIME, mSecond, NAME_DMR, null);
	}
}
