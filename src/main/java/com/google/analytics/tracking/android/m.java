/*
 * Two-method contract: a boolean query and an int result for a list.
 */
package com.google.analytics.tracking.android;

import java.util.List;

interface m {
    boolean cg();

    int d(List list);
}
