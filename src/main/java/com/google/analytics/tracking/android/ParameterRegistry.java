package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of recognized parameters.
 */
final class ParameterRegistry {
  /**
   * Plain HashMap with no synchronization; registration and lookup must not overlap across
   * threads.
   */
  private Map<String,ParameterInfo> jg = new HashMap<String,ParameterInfo>();
  
  /**
   * Returns the ParameterInfo for a given parameter name.
   */
  final ParameterInfo getParameterInfo(String parameterName) {
    // A name starting with "&" is used as the url name without lookup, with no default and no
    // formatter.
    if (parameterName.startsWith("&")) {
      // A new descriptor is built on every call and never stored in the registry.
      return new ParameterInfo(parameterName.substring(1), null, null);
    }
    
    // Strip the slot suffix.
    if (parameterName.contains("*")) {
      // So "cd*3" is looked up as "cd"; the slot stays in the original key for getUrlName.
      parameterName = parameterName.substring(0,parameterName.indexOf("*"));
    }
    
    // Returns null for unknown names, which SendHitTask treats as a key to drop.
    return jg.get(parameterName);
  }
  

  /**
   * A later call for the same param replaces the earlier entry.
   */
  public final void register(String param, String name, String defaultValue, ValueFormatter valueFormatter) {
    jg.put(param, new ParameterInfo(name, defaultValue, valueFormatter));
  }

}
