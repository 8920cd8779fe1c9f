package com.google.analytics.tracking.android;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the url parameters of a hit from the tracker's state and hands them on for sending.
 */
final class SendHitTask implements Runnable {

  private GAThread thread;
  private Map<String, String> hit;
  private long hitTime;

  /**
   * The hit map is modified in place when run executes.
   */
  SendHitTask(GAThread thread, Map<String, String> hit, long hitTime) {
    this.thread = thread;
    this.hit = hit;
    this.hitTime = hitTime;
  }

  @Override
  public final void run() {
    // Re-assert the client id.
    hit.put("clientId", thread.clientId);
    

    // If either check holds, this hit will not be processed.
    if (thread.appOptOut || thread.isSampledOut(hit)) {
      // Returning here, before the campaign step, leaves the campaign on the tracker for the next
      // sent hit.
      return;
    }

    // The campaign is sent with one hit only, then cleared on the tracker.
    if (!TextUtils.isEmpty(thread.campaign)) {
      hit.put("campaign", thread.campaign);
      thread.campaign = null;
    }

    // These add their fields to hit before the registry pass, so they are filtered and formatted
    // too.
    thread.putAppInfo(hit);

    thread.putDeviceInfo(hit);

    thread.putAdSenseId(hit);

    // Keys the registry does not know, or whose slot cannot be turned into a url name, are dropped
    // from the hit.
    ParameterRegistry registry = thread.registry;
    // A separate map, so url names and formatted values never overwrite entries in hit.
    Map<String, String> urlParams = new HashMap<String, String>();
    for (Map.Entry<String, String> entry : hit.entrySet()) {
      ParameterInfo key = registry.getParameterInfo(entry.getKey());
      if (key != null) {
        String urlName = key.getUrlName(entry.getKey());
        if (urlName != null) {
          String value = entry.getValue();
          // Formatting happens before the default check, so the formatted form is what gets
          // compared.
          if (key.getFormatter() != null) {
            value = key.getFormatter().format(value);
          }
          // Values equal to the parameter's default are left out.
          if (value != null && !value.equals(key.getDefaultValue())) {
            urlParams.put(urlName, value);
          }
        }
      }
    }

    // Hands the url parameters and the hit time on for sending.
    thread.serviceProxy.putHit(urlParams, hitTime, thread.getPath(hit), thread.commands);
  }

}
