package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of recognized parameters.
 */
final class L {
  private Map<String,N> jg = new HashMap<String,N>();
  
  /**
   * Returns the N for a given parameter name.
   */
  final N E(String parameterName) {
    // A name starting with "&" is used as the url name without lookup, with no default and no
    // formatter.
    if (parameterName.startsWith("&")) {
      return new N(parameterName.substring(1), null, null);
    }
    
    // Strip the slot suffix.
    if (parameterName.contains("*")) {
      // So "cd*3" is looked up as "cd"; the slot stays in the original key for N.F.
      parameterName = parameterName.substring(0,parameterName.indexOf("*"));
    }
    
    return jg.get(parameterName);
  }
  

  /**
   * A later call for the same param replaces the earlier entry.
   */
  public final void a(String param, String name, String defaultValue, M valueFormatter) {
    jg.put(param, new N(name, defaultValue, valueFormatter));
  }

}
