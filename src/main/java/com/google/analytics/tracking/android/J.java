/*
 * Holds two long values fixed at construction, read back through cz and cA, and two strings filled
 * in later through C and D, which read null until set.
 */
package com.google.analytics.tracking.android;

/**
 * Entry holding two time values and two strings.
 */
final class J {
  private final long jd;
  private final long je;
  private String jf;
  private String jc = null;

  J(String label, long jd, long je) {
    this.jd = jd;
    this.je = je;
  }

  final void C(String jc) {
    this.jc = jc;
  }

  final void D(String jf) {
    this.jf = jf;
  }

  final long cA() {
    return je;
  }

  final String cB() {
    return jf;
  }


  final String cy() {
    return jc;
  }

  final long cz() {
    return jd;
  }
}
