/*
 * Starts MultitaskService when created and puts an action-bar switch that mirrors whether the
 * service is running. A user toggle starts or stops the service, then the switch re-reads the real
 * state after 800 ms. The switch's enabled flag marks programmatic changes so the listener can
 * tell them apart from user taps.
 */
package com.teltario.playto.multitask;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {
	private final static String TAG = "MainActivity";
	private Intent mIntentService = null;
	private Context mContext = null;
	private Switch mSwitchButton = null;

	private void updateStatus() {
		boolean bRunning = Utils
				.isRunningService(mContext, MultitaskService.class);
		// Disabling around setChecked makes the listener ignore this change; without it, showing
		// the state would start or stop the service again.
		mSwitchButton.setEnabled(false);
		mSwitchButton.setChecked(bRunning);
		mSwitchButton.setEnabled(true);
	}

	private void setContentView() {
		mSwitchButton = new Switch(mContext);
		mSwitchButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!buttonView.isEnabled()) {
							return; // updateStatus showing the service's state, not the user's choice
						}
						if (isChecked) {
							startService();
						} else {
							stopService();
						}
						// The switch stays disabled until updateStatus re-enables it, so taps
						// during the wait are ignored.
						buttonView.setEnabled(false);
						AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									// Gives the start or stop time to take effect before the
									// running check; an interrupt only shortens the wait.
									TimeUnit.MILLISECONDS.sleep(800);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// doInBackground runs on a worker thread, so the refresh is routed
								// through onProgressUpdate, which runs on the UI thread.
								publishProgress();
								return null;
							}

							@Override
							protected void onProgressUpdate(Void... values) {
								updateStatus();
							}
						};
						task.execute();
					}
				});
		ActionBar actionBar = getActionBar();
		int flags = actionBar.getDisplayOptions();
		// ORs the flag into the current options so the custom view shows without clearing the
		// other display options.
		flags |= ActionBar.DISPLAY_SHOW_CUSTOM;
		actionBar.setDisplayOptions(flags);
		actionBar.setCustomView(mSwitchButton, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		updateStatus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before startService, which uses it, and mContext must be set before
		// setContentView builds the switch with it.
		mIntentService = new Intent(this, MultitaskService.class);
		mContext = this;
		startService();
		setContentView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The service may have been started or stopped elsewhere while the activity was hidden,
		// e.g. by EventReceiver on a user switch.
		updateStatus();
	}

	private void startService() {
		Log.v(TAG, "startService");
		startService(mIntentService);
	}

	private void stopService() {
		Log.v(TAG, "stopService");
		stopService(mIntentService);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
