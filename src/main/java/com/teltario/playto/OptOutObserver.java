/*
 * Content observer that re-applies the analytics opt-out through AnalyticsTracker.updateOptOut
 * whenever the watched setting changes, using the context it was given until release clears it.
 */
package com.teltario.playto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

final class OptOutObserver extends ContentObserver
{

    public OptOutObserver(Context context, Handler handler)
    {
        super(handler);
        mContext = context;
    }

    public final void onChange(boolean flag)
    {
        AnalyticsTracker.updateOptOut(mContext);
    }

    public final void release()
    {
        mContext = null;
    }

    private Context mContext;
}
