package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the analytics SDK's Tracker (its missing internal): puts an event or timing in the
 * temporary layer of its parameters, over the persistent tracking id and sample rate, and sends
 * the merged map through its sender.
 */
public final class Tracker {
    private final TrackerParameters params = new TrackerParameters((byte) 0);
    private final HitSender sender;

    Tracker(String trackingId, HitSender sender) {
        this.sender = sender;
        params.set("trackingId", trackingId);
        params.set("sampleRate", "100");
    }

    /** Sends an event; a null label or value is left out. */
    public final void sendEvent(String category, String action, String label, Long value) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("hitType", "event");
        hit.put("eventCategory", category);
        hit.put("eventAction", action);
        hit.put("eventLabel", label);
        hit.put("eventValue", value == null ? null : value.toString());
        send(hit);
    }

    /** Sends a timing of intervalMs milliseconds; a null label is left out. */
    public final void sendTiming(String category, long intervalMs, String name, String label) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("hitType", "timing");
        hit.put("timingCategory", category);
        hit.put("timingValue", Long.toString(intervalMs));
        hit.put("timingVar", name);
        hit.put("timingLabel", label);
        send(hit);
    }

    private synchronized void send(Map<String, String> hit) {
        params.putAll(hit, Boolean.TRUE);
        Map merged = params.getMerged();
        params.clearTemporary();
        sender.sendHit(merged);
    }
}
