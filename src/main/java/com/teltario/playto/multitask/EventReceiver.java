/*
 * Acts on broadcast intents for MultitaskService. A user switch records the new user id and stops
 * the service for any user other than 0. A display connect or disconnect recomputes whether the
 * service should run. The remaining package-specific actions show a toast and then call the
 * display helper or flip a Configure switch. All work goes through the application context rather
 * than the receiver's context.
 */
package com.teltario.playto.multitask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.widget.Toast;

public class EventReceiver extends BroadcastReceiver {
	private static final String TAG = "EventReceiver";

	@Override
	public void onReceive(Context receiverContext, Intent intent) {
		String action = intent.getAction();
		Context context = receiverContext.getApplicationContext();
		Log.v(TAG, "onReceive: " + action);
		// When reflection could not resolve ACTION_USER_SWITCHED, the constant is null and
		// action.equals(null) is false, so this branch never matches.
		if (action.equals(IntentHelper.ACTION_USER_SWITCHED)) {
			// A missing extra gives -1, which counts as non-zero, so the service is stopped as for
			// any other non-admin user.
			int userId = intent.getIntExtra(IntentHelper.EXTRA_USER_HANDLE, -1);
			Log.v(TAG, "User switched: " + userId);
			Configure.setUserID(context, userId);

			// Switching back to user 0 does not start the service here; it only starts later, when
			// a display event runs updateService.
			if(0 != userId)
				stopService(context);

		} else if ("android.hardware.display.action.MIRACAST_DISPLAY_CONNECTED".equals(action)) {
			Log.v(TAG, "Miracast connected");
			// Connect and disconnect both recompute the state rather than start or stop directly,
			// because the outcome also depends on the stored user and the video mode.
			updateService(context);
		} else if ("android.hardware.display.action.MIRACAST_DISPLAY_DISCONNECTED".equals(action)) {
			Log.v(TAG, "Miracast disconnected");
			updateService(context);
		}else if("com.teltario.playto.multitask.action.GET_UUID".equals(action)){
            DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            String strUuid = AsusDisplayManagerHelper.getWifiDisplayUuid(dm);
            if(null == strUuid)
                ToastMsg(context, "uuid = null");
            else
                ToastMsg(context, String.format("uuid(%d) = %s", strUuid.length(), strUuid));
        }else if("com.teltario.playto.multitask.action.MIRACAST_PAUSE".equals(action)){
            ToastMsg(context, "miracast pause");
            DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            AsusDisplayManagerHelper.pauseWifiDisplay(dm);
        }else if("com.teltario.playto.multitask.action.MIRACAST_RESUME".equals(action)){
            ToastMsg(context, "miracast resume");
            DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            AsusDisplayManagerHelper.resumeWifiDisplay(dm);
        }else if("com.teltario.playto.multitask.action.PM_DLNA".equals(action)){
            // An intent without the "enable" extra reads as false, so sending one of these actions
            // bare turns that switch off.
            boolean bEnable = intent.getBooleanExtra("enable", false);
            ToastMsg(context,"pm dlna enable: " + bEnable);
            Configure.enableDLNA(bEnable);
        }else if("com.teltario.playto.multitask.action.PM_WFD".equals(action)){
            boolean bEnable = intent.getBooleanExtra("enable", false);
            ToastMsg(context,"pm wfd enable: " + bEnable);
            Configure.enableWFD(bEnable);
        }else if("com.teltario.playto.multitask.action.PM_AMD".equals(action)){
            boolean bEnable = intent.getBooleanExtra("enable", false);
            ToastMsg(context,"pm amd enable: " + bEnable);
            Configure.enableAMD(bEnable);
        }
	}

	/**
	 * Starts the service only when all three checks hold: stored user is 0, video mode is on, and
	 * a display is connected. If any one fails, it stops the service. For example, user 10 with a
	 * connected display gives bForeground false and a stop.
	 */
	private void updateService(Context context) {
		int userId = Configure.getUserID(context);
		boolean bForeground = (0 == userId) ? true : false;
		boolean bVideoModeOn = Configure.isVideoModeOn(context);
		boolean bDisplayConnected = Utils.isDisplayConnected(context);
		boolean bStart = false;
		Log.v(TAG, "isAdminUserForeground = " + bForeground);
		Log.v(TAG, "isVideoModeOn = " + bVideoModeOn);
		Log.v(TAG, "isDisplayConnected = " + bDisplayConnected);
		if (bForeground && bVideoModeOn && bDisplayConnected)
			bStart = true;
		else
			bStart = false;
		Log.v(TAG, "updateService: " + bStart);
		if (bStart)
			startService(context);
		else
			stopService(context);
	}

	private void stopService(Context context) {
		Log.v(TAG, "stopService");
		// An explicit component intent, so only MultitaskService in this package is addressed.
		Intent intentService = new Intent(context, MultitaskService.class);
		context.stopService(intentService);
	}

	private void startService(Context context) {
		Log.v(TAG, "startService");
		Intent intentService = new Intent(context, MultitaskService.class);
		context.startService(intentService);
	}
	
	/**
	 * Logs at error level and shows a short toast, both prefixed with the tag, e.g.
	 * "EventReceiver:miracast pause".
	 */
	private void ToastMsg(Context context, String strMsg){
	    Log.e(TAG, TAG + ":" + strMsg);
	    Toast.makeText(context, TAG+":"+strMsg, Toast.LENGTH_SHORT).show();
	}
}
