/*
 * Robolectric tests of the analytics path. Trackers and the GoogleAnalytics singleton hand hits to
 * a worker thread, whose service proxy holds them in a queue until dispatch moves them to the
 * local store. Before each test the queue and store are emptied, so each test starts with no hits.
 * Tests read hits by waiting for the thread and then polling the queue. Further tests cover the
 * parameter registry, the two-layer tracker parameters and the formatters.
 */
package com.google.analytics.tracking.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;

import com.teltario.playto.PlayToAnalytics;
import com.teltario.playto.PlayToAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The expected tid depends on the build type. The tests only compare it with what the hits
     * carry.
     */
    private final String trackingId = Build.TYPE.equals("user") ? "UA-00000000-1" : "UA-00000000-2";

    @Before
    public void emptyQueues() throws InterruptedException {
        // getInstance creates the singleton and its thread before draining, so queuedHits has a
        // thread to wait on.
        GoogleAnalytics.getInstance(context);
        queuedHits();
        // The store list is cleared directly, because hits left from earlier tests would break the
        // size checks.
        stored().clear();
    }

    /** Lets the hit thread run what is queued so far, then takes the hits waiting in the proxy's queue. */
    private List<Map<String, String>> queuedHits() throws InterruptedException {
        GAThread thread = (GAThread) GoogleAnalytics.getInstance(context).thread;
        CountDownLatch done = new CountDownLatch(1);
        // The latch is released by the client id callback. The five-second bound makes a stuck
        // thread fail the test instead of hanging it.
        thread.requestClientId(clientId -> done.countDown());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        List<Map<String, String>> hits = new ArrayList<>();
        // Polling until null leaves the queue empty for the next call. Every hit must use the
        // /collect path.
        for (Hit hit = thread.serviceProxy.queue.poll(); hit != null; hit = thread.serviceProxy.queue.poll()) {
            assertEquals("/collect", hit.getPath());
            hits.add(hit.getParams());
        }
        return hits;
    }

    private List<Hit> stored() {
        return ((LocalHitStore) GAServiceManager.getInstance().getStore()).hits;
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // Arguments are taken in pairs: map("a", "1", "b", "2") gives {a=1, b=2}. An odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int n = 0; n < keysAndValues.length; n += 2) {
            map.put(keysAndValues[n], keysAndValues[n + 1]);
        }
        return map;
    }

    @Test
    public void optedOutAsThePlatformLeavesIt_nothingReachesTheQueue() throws InterruptedException {
        // setAppOptOut(false) is never called here, so the opt-out flag keeps the value the
        // platform setting gives it, and nothing may be queued or stored.
        PlayToAnalyticsTracker tracker = new PlayToAnalyticsTracker(context);
        tracker.sendEvent("prefer_sink", "connected", "wfd", null);
        tracker.sendTiming("connectivity_time", 60000L, "miracast", "multitask_unchecked");
        new PlayToAnalytics(context).connectedDmr();
        assertEquals(0, queuedHits().size());
        assertEquals(0, stored().size());
    }

    @Test
    public void optedIn_serviceEventsAndTimingsReachTheQueueAsUrlParameters() throws InterruptedException {
        PlayToAnalyticsTracker tracker = new PlayToAnalyticsTracker(context);
        // Opting in after the tracker is built checks that the flag is read when a hit is sent.
        GoogleAnalytics.getInstance(context).setAppOptOut(false);
        tracker.sendEvent("prefer_sink", "disconnected", "dmr", 5L);
        tracker.sendTiming("connectivity_time", 60000L, "miracast", "multitask_unchecked");
        List<Map<String, String>> hits = queuedHits();
        String clientId = GoogleAnalytics.getInstance(context).clientId;
        // sr and ul are copied from the hit itself because they depend on the screen and locale.
        // The final assertion still checks the shape of sr.
        Map<String, String> common = map("tid", trackingId, "cid", clientId, "an", "PlayTo", "av", "1.0",
                "sr", hits.get(0).get("sr"), "ul", hits.get(0).get("ul"));
        // Sample rate 100 and ads id 0 are defaults, left out.
        Map<String, String> event = map("t", "event", "ec", "prefer_sink", "ea", "disconnected", "el", "dmr", "ev", "5");
        event.putAll(common);
        Map<String, String> timing = map("t", "timing", "utc", "connectivity_time", "utt", "60000",
                "utv", "miracast", "utl", "multitask_unchecked");
        timing.putAll(common);
        assertEquals(event, hits.get(0));
        assertEquals(timing, hits.get(1));
        assertTrue(hits.get(0).get("sr").matches("\\d+x\\d+"));
    }

    @Test
    public void optedIn_pushesAndTimingsOfTheMultitaskServiceCarryTheirValues() throws InterruptedException {
        PlayToAnalytics analytics = new PlayToAnalytics(context);
        GoogleAnalytics.getInstance(context).setAppOptOut(false);
        analytics.pushMusicViaSystemAp("com.android.music");
        analytics.pushVideoVia3rdPartyAp("org.videolan.vlc");
        analytics.pushPhoto();
        analytics.dmrTime(4500L);
        List<Map<String, String>> hits = queuedHits();
        // Builds other than "user" dispatch each hit at once, into the store.
        for (Hit hit : stored()) {
            hits.add(hit.getParams());
        }
        // Four calls must give four hits, counted across both the queue and the store.
        assertEquals(4, hits.size());
        // The expected ev is 1 for the system-app music push and 0 for the third-party video push.
        assertEquals(map("ec", "prefer_app", "ea", "push_music", "el", "com.android.music", "ev", "1"),
                pick(hits.get(0), "ec", "ea", "el", "ev"));
        assertEquals(map("ec", "prefer_app", "ea", "push_video", "el", "org.videolan.vlc", "ev", "0"),
                pick(hits.get(1), "ec", "ea", "el", "ev"));
        // pick leaves out missing keys, so this checks that the photo push has no el or ev.
        assertEquals(map("t", "event", "ec", "prefer_app", "ea", "push_photo"), pick(hits.get(2), "t", "ec", "ea", "el", "ev"));
        assertEquals(map("t", "timing", "utc", "connectivity_time", "utv", "dmr", "utt", "4500"),
                pick(hits.get(3), "t", "utc", "utv", "utt", "utl"));
    }

    /**
     * Copies only keys the hit has, so an expected map also asserts which keys are absent.
     */
    private static Map<String, String> pick(Map<String, String> hit, String... keys) {
        Map<String, String> picked = new HashMap<>();
        for (String key : keys) {
            if (hit.containsKey(key)) {
                picked.put(key, hit.get(key));
            }
        }
        return picked;
    }

    @Test
    public void dispatchHandsQueuedHitsOnToTheStore() throws InterruptedException {
        PlayToAnalyticsTracker tracker = new PlayToAnalyticsTracker(context);
        GoogleAnalytics.getInstance(context).setAppOptOut(false);
        tracker.sendEvent("prefer_sink", "connected", "wfd", null);
        // After dispatch the queue must be empty and the single hit, with its label, must be in
        // the store.
        GAServiceManager.getInstance().dispatch();
        assertEquals(0, queuedHits().size());
        assertEquals(1, stored().size());
        assertEquals("wfd", stored().get(0).getParams().get("el"));
    }

    @Test
    public void observerRereadsTheSettingOnChange_optingOutAgain() throws InterruptedException {
        PlayToAnalyticsTracker tracker = new PlayToAnalyticsTracker(context);
        GoogleAnalytics.getInstance(context).setAppOptOut(false);
        // The private observer is read by reflection. Calling onChange makes the tracker reread
        // the setting, which here turns opt-out back on, so the event is dropped.
        ContentObserver observer = ReflectionHelpers.getField(tracker, "optOutObserver");
        observer.onChange(false);
        tracker.sendEvent("prefer_sink", "connected", "wfd", null);
        assertEquals(0, queuedHits().size());
        assertTrue(GoogleAnalytics.getInstance(context).appOptOut);
    }

    @Test
    public void releaseStopsSending() throws InterruptedException {
        PlayToAnalyticsTracker tracker = new PlayToAnalyticsTracker(context);
        PlayToAnalytics analytics = new PlayToAnalytics(context);
        GoogleAnalytics.getInstance(context).setAppOptOut(false);
        // Released objects must send nothing and must drop their observer.
        tracker.release(context);
        analytics.release(context);
        tracker.sendEvent("prefer_sink", "connected", "wfd", null);
        tracker.sendTiming("connectivity_time", 1000L, "dmr", null);
        analytics.connectedWfd();
        assertEquals(0, queuedHits().size());
        assertEquals(0, stored().size());
        assertNull(ReflectionHelpers.getField(tracker, "optOutObserver"));
    }

    @Test
    public void hitThreadFormatsBeforeLeavingDefaultsOutAndDropsUnknownKeys() throws InterruptedException {
        GoogleAnalytics.getInstance(context).setAppOptOut(false);
        // nonInteraction "yes" must become ni 1, and the raw "&_u" key must pass through as _u.
        // sampleRate "100.00" must leave no sf, and the unknown and custom dimension entries must
        // not appear.
        GoogleAnalytics.getInstance(context).sendHit(map("hitType", "event", "sampleRate", "100.00", "nonInteraction", "yes",
                "&_u", "raw", "unknown", "x", "customDimension*2", "y"));
        // "false" formats to the default, so ni must be left out.
        GoogleAnalytics.getInstance(context).sendHit(map("hitType", "event", "nonInteraction", "false"));
        List<Map<String, String>> hits = queuedHits();
        assertEquals("1", hits.get(0).get("ni"));
        assertEquals("raw", hits.get(0).get("_u"));
        assertFalse(hits.get(0).containsKey("sf"));
        assertFalse(hits.get(0).containsKey("unknown"));
        assertFalse(hits.get(0).containsValue("y"));
        assertFalse(hits.get(1).containsKey("ni"));
    }

    @Test
    public void registrySlotNames() {
        ParameterRegistry registry = new ParameterRegistry();
        registry.register("customDimension", "cd", null, null);
        // A numeric suffix after the star is appended as the slot, giving cd3. An empty or
        // non-numeric suffix gives null, a plain name gives cd, a "&" key is raw with no default
        // or formatter, and an unregistered name gives no info.
        assertEquals("cd3", registry.getParameterInfo("customDimension*3").getUrlName("customDimension*3"));
        assertNull(registry.getParameterInfo("customDimension*").getUrlName("customDimension*"));
        assertNull(registry.getParameterInfo("customDimension*x").getUrlName("customDimension*x"));
        assertEquals("cd", registry.getParameterInfo("customDimension").getUrlName("customDimension"));
        ParameterInfo raw = registry.getParameterInfo("&cd9");
        assertEquals("cd9", raw.getUrlName("&cd9"));
        assertNull(raw.getDefaultValue());
        assertNull(raw.getFormatter());
        assertNull(registry.getParameterInfo("unknown"));
    }

    @Test
    public void trackerParametersHaveTwoLayers() {
        // set writes the persistent layer. putAll with TRUE writes the temporary layer, which wins
        // in getMerged until clearTemporary drops it.
        TrackerParameters params = new TrackerParameters((byte) 0);
        params.set("trackingId", "UA-1");
        params.set("eventLabel", "kept");
        params.putAll(map("eventLabel", "once", "eventAction", "a"), Boolean.TRUE);
        assertEquals(map("trackingId", "UA-1", "eventLabel", "once", "eventAction", "a"), params.getMerged());
        params.clearTemporary();
        assertEquals(map("trackingId", "UA-1", "eventLabel", "kept"), params.getMerged());
        // FALSE writes the persistent layer, so "new" outlives the clear while the temporary
        // eventValue does not.
        params.putAll(map("eventLabel", "new"), Boolean.FALSE);
        params.setTemporary("eventValue", "1");
        params.clearTemporary();
        assertEquals(map("trackingId", "UA-1", "eventLabel", "new"), params.getMerged());
    }

    @Test
    public void booleanAndDecimalFormatters() {
        BooleanFormatter bool = new BooleanFormatter();
        // Case-insensitive "true", "yes" and "1" give "1". "no" and null give "0".
        assertEquals("1", bool.format("TRUE"));
        assertEquals("1", bool.format("yes"));
        assertEquals("1", bool.format("1"));
        assertEquals("0", bool.format("no"));
        assertEquals("0", bool.format(null));
        DecimalFormatter decimal = new DecimalFormatter();
        // Trailing zeros are dropped and values are rounded to two places, so "0.333" gives
        // "0.33". Unparsable text gives "0".
        assertEquals("2.5", decimal.format("2.50"));
        assertEquals("0.33", decimal.format("0.333"));
        assertEquals("100", decimal.format("100"));
        assertEquals("0", decimal.format("abc"));
        Locale locale = Locale.getDefault();
        try {
            // Under a German default locale the output must still use a dot separator.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("2.5", new DecimalFormatter().format("2.50"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
