/*
 * Builds the AnalyticsTracker with one tracking id for user builds and another for every other
 * Build.TYPE.
 */
package com.teltario.playto;

import android.content.Context;
import android.os.Build;

public final class PlayToAnalyticsTracker extends AnalyticsTracker
{
  public PlayToAnalyticsTracker(Context context)
  {
    super(context, Build.TYPE.equals("user") ? "UA-00000000-1" : "UA-00000000-2");
  }
}
