package com.google.analytics.tracking.android;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formatter for decimal strings.
 */
final class DecimalFormatter implements ValueFormatter {
  private final DecimalFormat jm;

  DecimalFormatter() {
    // At most two decimals and no trailing zeros, so 2.50 formats as "2.5", in any locale.
    jm =  new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
  }
  
  /**
   * No grouping separator and at most two decimals, e.g. 1234.567 formats as "1234.57".
   */
  @Override
  public final String format(String value) {
    return jm.format(Utils.parseDouble(value));
  }

}
