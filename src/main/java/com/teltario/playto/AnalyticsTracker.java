/*
 * Wraps a Google Analytics tracker for one tracking id and keeps the library's app opt-out in step
 * with a system setting. The constructor applies the setting once, then registers an
 * OptOutObserver whose onChange calls the static updateOptOut again. After release has cleared the
 * tracker, sendTiming and sendEvent only log an error and return.
 */
package com.teltario.playto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class AnalyticsTracker
{

    public AnalyticsTracker(Context context, String s)
    {
        Log.d("PlayToAnalytics", (new StringBuilder()).append("PlayToAnalytics.init: ").append(s).toString());
        tracker = GoogleAnalytics.getInstance(context).getTracker(s);
        optOutObserver = new OptOutObserver(context, new Handler());
        // The setting is applied before the observer is registered, so its current value takes
        // effect even if it never changes afterwards.
        updateOptOut(context);
        AnalyticsSettings.registerObserver(context, optOutObserver);
    }

    static void updateOptOut(Context context)
    {
        boolean flag = AnalyticsSettings.isOptedOut(context);
        Log.v("PlayToAnalytics", (new StringBuilder()).append("updateOptOut: ").append(flag).toString());
        GoogleAnalytics f = GoogleAnalytics.getInstance(context);
        // The value read from the setting is negated before it is passed to the library.
        f.setAppOptOut(!flag);
        f.setDebug(false);
        // The library takes this period in seconds, so 14400 means four hours between dispatches.
        GAServiceManager.getInstance().setDispatchPeriod(14400);
    }

    public final void sendTiming(String s, Long long1, String s1, String s2)
    {
        if(tracker == null)
        {
            Log.e("PlayToAnalytics", "Failed to sendTiming: null tracker");
            return;
        } else
        {
            // The log shows whole seconds by integer division (65400 ms logs 65), while the full
            // millisecond value is what gets sent.
            Log.v("PlayToAnalytics", String.format("sendTiming: %s %d(sec) %s %s", new Object[] {
                s, Long.valueOf(long1.longValue() / 1000L), s1, s2
            }));
            tracker.sendTiming(s, long1.longValue(), s1, s2);
            return;
        }
    }

    public final void sendEvent(String s, String s1, String s2, Long long1)
    {
        if(tracker == null)
        {
            Log.e("PlayToAnalytics", "Failed to sendEvent: null tracker");
            return;
        } else
        {
            // A null value, which PlayToService passes for every event, prints as null here and is
            // sent as null.
            Log.v("PlayToAnalytics", String.format("sendEvent: %s %s %s %d", new Object[] {
                s, s1, s2, long1
            }));
            tracker.sendEvent(s, s1, s2, long1);
            return;
        }
    }

    public final void release(Context context)
    {
        Log.v("PlayToAnalytics", "release");
        if(optOutObserver != null)
        {
            AnalyticsSettings.unregisterObserver(context, optOutObserver);
            // The observer drops its context as well, so the tracker keeps no reference to it.
            optOutObserver.release();
            optOutObserver = null;
        }
        tracker = null;
    }

    private Tracker tracker;
    private OptOutObserver optOutObserver;
}
