/*
 * Process-wide singleton that draws random positive ids from one shared Random and keeps the
 * latest in gF.
 */
package com.google.analytics.tracking.android;

import java.util.Random;

final class b {
    private static final b gE;
    private int gF;
    private Random gG;

    static {
        gE = new b();
    }

    private b() {
        this.gG = new Random();
    }

    static b ca() {
        return gE;
    }

    // Draws a new id in the range 1..2147483646.
    final int cb() {
        this.gF = this.gG.nextInt(2147483646) + 1;
        return this.gF;
    }
}
