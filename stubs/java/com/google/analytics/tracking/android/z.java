package com.google.analytics.tracking.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the analytics SDK's hit thread (its missing internal): runs its queued tasks in order;
 * each hit is built by A with the parameter registry hC and handed to the service proxy hG.
 */
final class z extends Thread implements j {
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /** Opted out: hits are dropped. */
    volatile boolean hA;
    /** Commands sent along with each hit; none here. */
    final List hB = Collections.emptyList();
    final L hC = new L();
    /** Campaign, sent with the next hit only. */
    volatile String hD;
    final String hE = UUID.randomUUID().toString();
    final GAServiceProxy hG = new GAServiceProxy();
    private final a ads = new a();
    private final String appName;
    private final String appVersion;
    private final String screenResolution;

    z(Context context) {
        super("GAThread");
        setDaemon(true);
        appName = String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Cannot read the app version: " + e);
        }
        appVersion = version;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
        hC.a("hitType", "t", null, null);
        hC.a("trackingId", "tid", null, null);
        hC.a("clientId", "cid", null, null);
        hC.a("campaign", "cn", null, null);
        hC.a("appName", "an", null, null);
        hC.a("appVersion", "av", null, null);
        hC.a("screenResolution", "sr", null, null);
        hC.a("language", "ul", null, null);
        hC.a("adSenseId", "a", "0", null);
        hC.a("sampleRate", "sf", "100", new Q());
        hC.a("nonInteraction", "ni", "0", new P());
        hC.a("eventCategory", "ec", null, null);
        hC.a("eventAction", "ea", null, null);
        hC.a("eventLabel", "el", null, null);
        hC.a("eventValue", "ev", null, null);
        hC.a("timingCategory", "utc", null, null);
        hC.a("timingVar", "utv", null, null);
        hC.a("timingLabel", "utl", null, null);
        hC.a("timingValue", "utt", null, null);
        start();
    }

    @Override
    public final void run() {
        try {
            while (true) {
                queue.take().run();
            }
        } catch (InterruptedException e) {
            Log.w("Analytics thread interrupted");
        }
    }

    @Override
    public final void a(I callback) {
        queue.add(new D(this, callback));
    }

    @Override
    public final void a(k callback) {
        queue.add(new E(this, callback));
    }

    @Override
    public final void a(Map map) {
        queue.add(new A(this, new HashMap<String, String>(map), System.currentTimeMillis()));
    }

    @Override
    public final void dispatch() {
        queue.add(new B(this));
    }

    @Override
    public final void o(final boolean appOptOut) {
        queue.add(new Runnable() {
            @Override
            public void run() {
                hA = appOptOut;
            }
        });
    }

    @Override
    public final LinkedBlockingQueue cf() {
        return queue;
    }

    @Override
    public final Thread getThread() {
        return this;
    }

    /** Whether the hit falls outside its sample rate, judged by the client id. */
    static boolean access$500(z thread, Map<String, String> hit) {
        String rate = hit.get("sampleRate");
        return rate != null && (thread.hE.hashCode() & 0x7fffffff) % 10000 >= ac.I(rate) * 100;
    }

    static void access$200(z thread, String campaign) {
        thread.hD = campaign;
    }

    /** The app's name and version. */
    static void access$700(z thread, Map<String, String> hit) {
        hit.put("appName", thread.appName);
        hit.put("appVersion", thread.appVersion);
    }

    /** The device's screen and language. */
    static void access$1000(z thread, Map<String, String> hit) {
        hit.put("screenResolution", thread.screenResolution);
        Locale locale = Locale.getDefault();
        hit.put("language", (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.ROOT));
    }

    /** The ads id, 0 unless the ads SDK is present. */
    static void access$1200(z thread, Map<String, String> hit) {
        hit.put("adSenseId", Integer.toString(thread.ads.bZ()));
    }

    /** The path a hit is sent to. */
    static String access$1300(z thread, Map<String, String> hit) {
        return "/collect";
    }
}
