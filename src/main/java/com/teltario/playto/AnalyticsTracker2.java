package com.teltario.playto;

import android.content.Context;
import android.os.Build;

/**
 * The tracking ID depends on the build type: "user" builds get one ID and all other builds get the
 * other.
 */
public final class AnalyticsTracker2 extends AnalyticsTracker
{
  static
  {
    Long.valueOf(0L);
    Long.valueOf(1L);
  }

  public AnalyticsTracker2(Context context)
  {
    super(context, Build.TYPE.equals("user") ? "UA-00000000-1" : "UA-00000000-2");
  }
}
