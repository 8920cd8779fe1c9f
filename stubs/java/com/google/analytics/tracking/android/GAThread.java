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
 * each hit is built by SendHitTask with the parameter registry and handed to the service proxy.
 */
final class GAThread extends Thread implements AnalyticsThread {
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /** Opted out: hits are dropped. */
    volatile boolean appOptOut;
    /** Commands sent along with each hit; none here. */
    final List commands = Collections.emptyList();
    final ParameterRegistry registry = new ParameterRegistry();
    /** Campaign, sent with the next hit only. */
    volatile String campaign;
    /**
     * In this stub the client id is a new random UUID on each construction, so it changes on every
     * start and so does the sampling that isSampledOut bases on it; the SDK's own thread keeps its
     * client id in a file of the app, so it stays the same across starts.
     */
    final String clientId = UUID.randomUUID().toString();
    final GAServiceProxy serviceProxy = new GAServiceProxy();
    private final a ads = new a();
    private final String appName;
    private final String appVersion;
    private final String screenResolution;

    GAThread(Context context) {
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
        registry.register("hitType", "t", null, null);
        registry.register("trackingId", "tid", null, null);
        registry.register("clientId", "cid", null, null);
        registry.register("campaign", "cn", null, null);
        registry.register("appName", "an", null, null);
        registry.register("appVersion", "av", null, null);
        registry.register("screenResolution", "sr", null, null);
        registry.register("language", "ul", null, null);
        registry.register("adSenseId", "a", "0", null);
        registry.register("sampleRate", "sf", "100", new DecimalFormatter());
        registry.register("nonInteraction", "ni", "0", new BooleanFormatter());
        registry.register("eventCategory", "ec", null, null);
        registry.register("eventAction", "ea", null, null);
        registry.register("eventLabel", "el", null, null);
        registry.register("eventValue", "ev", null, null);
        registry.register("timingCategory", "utc", null, null);
        registry.register("timingVar", "utv", null, null);
        registry.register("timingLabel", "utl", null, null);
        registry.register("timingValue", "utt", null, null);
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
    public final void requestAppOptOut(AppOptOutCallback callback) {
        queue.add(new GetAppOptOutTask(this, callback));
    }

    @Override
    public final void requestClientId(ClientIdCallback callback) {
        queue.add(new GetClientIdTask(this, callback));
    }

    @Override
    public final void sendHit(Map map) {
        queue.add(new SendHitTask(this, new HashMap<String, String>(map), System.currentTimeMillis()));
    }

    @Override
    public final void dispatch() {
        queue.add(new DispatchTask(this));
    }

    @Override
    public final void setAppOptOut(final boolean appOptOut) {
        queue.add(new Runnable() {
            @Override
            public void run() {
                GAThread.this.appOptOut = appOptOut;
            }
        });
    }

    @Override
    public final LinkedBlockingQueue getQueue() {
        return queue;
    }

    @Override
    public final Thread getThread() {
        return this;
    }

    /** Whether the hit falls outside its sample rate, judged by the client id. */
    boolean isSampledOut(Map<String, String> hit) {
        String rate = hit.get("sampleRate");
        return rate != null && (clientId.hashCode() & 0x7fffffff) % 10000 >= Utils.parseDouble(rate) * 100;
    }

    /** The app's name and version. */
    void putAppInfo(Map<String, String> hit) {
        hit.put("appName", appName);
        hit.put("appVersion", appVersion);
    }

    /** The device's screen and language. */
    void putDeviceInfo(Map<String, String> hit) {
        hit.put("screenResolution", screenResolution);
        Locale locale = Locale.getDefault();
        hit.put("language", (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.ROOT));
    }

    /** The ads id, 0 unless the ads SDK is present. */
    void putAdSenseId(Map<String, String> hit) {
        hit.put("adSenseId", Integer.toString(ads.bZ()));
    }

    /** The path a hit is sent to. */
    String getPath(Map<String, String> hit) {
        return "/collect";
    }
}
