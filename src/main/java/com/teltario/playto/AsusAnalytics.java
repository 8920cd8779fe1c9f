package com.teltario.playto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * Wraps one analytics tracker and keeps its opt-out state in step with the Settings flag read
 * through AnalyticsSettings, for as long as the content observer stays registered.
 */
public class AsusAnalytics {
	private static final String TAG = "AsusAnalytics";

	/**
	 * Any build type other than "user" counts as debug: hits are dispatched at once and the
	 * tracking id is logged with a debug tag.
	 */
	private static final boolean sDEBUG = !Build.TYPE.equals("user");

	/**
	 * Static so it holds no reference to the outer instance; on each change it only re-reads the
	 * opt-out flag.
	 */
	private static class AsusAnalyticsObserver extends ContentObserver {
		private Context mContext;

		public AsusAnalyticsObserver(Context context, Handler handler) {
			super(handler);
			mContext = context;
		}

		@Override
		public void onChange(boolean selfChange) {
			updateOptOut(mContext);
		}

		/**
		 * Drops the context so a late onChange after release cannot keep it alive; onChange must
		 * not run after this, since updateOptOut would get a null context.
		 */
		public void release() {
			mContext = null;
		}
	}

	private Tracker mTracker;

	private AsusAnalyticsObserver mObserver;

	/**
	 * After initializing gaTrackingId, you can call sendXxx function.
	 *
	 * @param context application context
	 * @param gaTrackingId is got from Google Analytics web site with your
	 * product account.
	 */
	public AsusAnalytics(Context context, String gaTrackingId) {
		if (sDEBUG) {
			Log.d(TAG, "AsusAnalytics.init debug mode: " + gaTrackingId);
		} else {
			Log.d(TAG, "AsusAnalytics.init: " + gaTrackingId);
		}

		// Get tracker.
		mTracker = GoogleAnalytics.getInstance(context).getTracker(
				gaTrackingId);

		// The Handler binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one, usually the main thread.
		mObserver = new AsusAnalyticsObserver(context, new Handler());
		// Applies the opt-out state once before registering, so the tracker starts with the
		// current setting rather than waiting for the first change.
		updateOptOut(context);

		AnalyticsSettings.registerObserver(context, mObserver);
	}

	/**
	 * Release resource, include unregister ContentObserver, release reference,
	 * etc. Call this function in your Activity's onDestroy() function.
	 *
	 * @param context application context
	 */
	public void release(Context context) {
		Log.v(TAG, "release");
		// The null check makes a second release a no-op instead of unregistering twice.
		if (mObserver != null) {
			AnalyticsSettings.unregisterObserver(context, mObserver);
			mObserver.release();
			mObserver = null;
		}
		// After release both send methods only log an error, because they test mTracker for null.
		mTracker = null;
	}

	/**
	 * Your can use this function to trace how many times a user click a button,
	 * a menu. And for how long.
	 *
	 * @param category To group events into categories.
	 * @param action The action of a click operation.
	 * @param label To classify events within a specific category.
	 * @param value To quantify events and perform numeric mathematical operations on the resulting
	 * sums and means.
	 */
	public void sendEvent(String category, String action, String label,
			Long value) {
		if (mTracker == null) {
			Log.e(TAG, "Failed to sendEvent: null tracker");
		} else {
			// The format uses %d for value, which may be null; String.format prints "null" for a
			// null argument rather than failing.
			Log.v(TAG, String.format("sendEvent: %s %s %s %d", category, action, label, value));
			mTracker.sendEvent(category, action, label, value);
			if (sDEBUG) {
				// In debug builds each hit is dispatched at once instead of waiting for the
				// periodic dispatch.
				GAServiceManager.getInstance().dispatch();
			}
		}
	}

	/**
	 * Your can use this function to custom how long to do some special action.
	 *
	 * @param category To group user timings into categories.
	 * @param intervalMs The amount of elapsed time in milliseconds.
	 * @param name To specify the variable for which timing is being measured.
	 * @param label To provide flexibility in visualizing user timings in the reports.
	 */
	public void sendTiming(String category, Long intervalMs, String name,
			String label) {
		if (mTracker == null) {
			Log.e(TAG, "Failed to sendTiming: null tracker");
		} else {
			// The log shows whole seconds: 4500 ms prints as 4(sec). A null intervalMs throws here
			// on unboxing before the hit is sent.
			Log.v(TAG, String.format("sendTiming: %s %d(sec) %s %s", category, intervalMs / 1000, name, label));
			mTracker.sendTiming(category, intervalMs, name, label);
			if (sDEBUG) {
				GAServiceManager.getInstance().dispatch();
			}
		}
	}

	/**
	 * Static and shared: setAppOptOut, setDebug and the dispatch period act on the process-wide
	 * GoogleAnalytics and GAServiceManager, so every instance changes them.
	 */
	private static void updateOptOut(Context context) {
		boolean isEnable = AnalyticsSettings.isOptedOut(context);
		Log.v(TAG, "updateOptOut: " + isEnable);
		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(context);

		// Opt out unless ASUS Analytics is enabled in Settings
		gaInstance.setAppOptOut(!isEnable);

		// Non-user builds dispatch immediately; user builds every 4 hours
		gaInstance.setDebug(sDEBUG);
		if (!sDEBUG) {
			// The period is in seconds: 60 * 60 * 4 = 14400 s, which is 4 hours.
			GAServiceManager.getInstance().setDispatchPeriod(60 * 60 * 4);
		}
	}
}
