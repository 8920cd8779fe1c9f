package com.google.analytics.tracking.android;

import java.util.EnumSet;
import java.util.Set;

/**
 * Stands in for the analytics SDK's usage record (its missing internal): the calls the app made, except
 * those made while setDisableUsage(true) holds (the SDK's own periodic dispatch).
 */
final class GAUsage {
    enum Field {
        SET_DISPATCH_PERIOD, DISPATCH
    }

    private static final GAUsage INSTANCE = new GAUsage();
    private final Set<Field> used = EnumSet.noneOf(Field.class);
    private boolean disabled;

    static GAUsage getInstance() {
        return INSTANCE;
    }

    synchronized void setUsage(Field field) {
        if (!disabled) {
            used.add(field);
        }
    }

    synchronized void setDisableUsage(boolean disable) {
        disabled = disable;
    }
}
