package com.google.analytics.tracking.android;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the url parameters of a hit from the tracker's state and hands them on for sending.
 */
final class A implements Runnable {

  private z hJ;
  private Map<String, String> hH;
  private long hI;

  A(z tracker, Map<String, String> params, long hitTime) {
    this.hJ = tracker;
    this.hH = params;
    this.hI = hitTime;
  }

  @Override
  public final void run() {
    // Re-assert the client id.
    hH.put("clientId", hJ.hE);
    

    // If either check holds, this hit will not be processed.
    if (hJ.hA || z.access$500(hJ, hH)) {
      return;
    }

    // The campaign is sent with one hit only, then cleared on the tracker.
    if (!TextUtils.isEmpty(hJ.hD)) {
      hH.put("campaign", hJ.hD);
      z.access$200(hJ, null);
    }

    z.access$700(hJ, hH);

    z.access$1000(hJ, hH);

    z.access$1200(hJ, hH);

    // Keys the registry does not know, or whose slot cannot be turned into a url name, are dropped
    // from the hit.
    L registry = hJ.hC;
    Map<String, String> urlParams = new HashMap<String, String>();
    for (Map.Entry<String, String> entry : hH.entrySet()) {
      N key = registry.E(entry.getKey());
      if (key != null) {
        String urlName = key.F(entry.getKey());
        if (urlName != null) {
          String value = entry.getValue();
          // Formatting happens before the default check, so the formatted form is what gets
          // compared.
          if (key.cE() != null) {
            value = key.cE().format(value);
          }
          // Values equal to the parameter's default are left out.
          if (value != null && !value.equals(key.cD())) {
            urlParams.put(urlName, value);
          }
        }
      }
    }

    // Hands the url parameters and the hit time on for sending.
    hJ.hG.b(urlParams, hI, z.access$1300(hJ, hH), hJ.hB);
  }

}
