/*
 * Contract for sending one hit given as a parameter map.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

interface HitSender {
    void sendHit(Map map);
}
