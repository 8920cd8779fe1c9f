package com.google.analytics.tracking.android;

/**
 * Descriptor for a given param.
 */
public final class ParameterInfo {
  private final String jh;
  private final String ji;
  private final ValueFormatter jj;
  
  /**
   * jh is returned as the url name, ji is compared as the default value, jj may be null.
   */
  public ParameterInfo(String jh, String ji, ValueFormatter jj) {
    this.jh = jh;
    this.ji = ji;
    this.jj = jj;
  }
  
  /**
   * Returns the url name of the key. A slotted parameter ("name*slot") gets the slot number appended;
   * null is returned if no slot is given or it can't be parsed.
   */
  public final String getUrlName(String urlParameter) {
    // Only the segment right after the first "*" counts, so "cd*3*4" also yields slot 3.
    if (urlParameter.contains("*")) {
      String name = this.jh;
      String[] parts = urlParameter.split("\\*");
      // "cd*" has no slot part, so it yields null and the parameter is dropped.
      if (parts.length > 1) {
        int slot;
        try {
          // For "cd*3" the slot is 3 and the url name becomes the stored name plus "3".
          slot = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
          // The log names the stored name, not the key that failed to parse.
          Log.w("Unable to parse slot for url parameter " + name);
          return null;
        }
        // Parsing drops leading zeros, so "cd*03" yields the stored name plus "3".
        return name + slot;
      }
      return null;
    } else {
      return this.jh;
    }
  }
  

  public final String getDefaultValue() {
    return ji;
  }

  public final ValueFormatter getFormatter() {
    return jj;
  }


}
