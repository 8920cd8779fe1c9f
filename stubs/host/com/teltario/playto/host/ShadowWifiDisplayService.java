package com.teltario.playto.host;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the system's Wi-Fi display service (the Wi-Fi display calls of DisplayManagerGlobal,
 * which Robolectric's own proxy drops) and for the Miracast sinks it finds.
 *
 * <p>Install it with {@code @Config(shadows = ShadowWifiDisplayService.class)}. Its sinks come from
 * the {@code -Dsinks=...} property ({@link #DEFAULT_SINKS} when unset); a test may give others with
 * {@link #setSinks}. A connect is connecting at once and, unless the sink stalls, connected
 * {@link #CONNECT_DELAY_MS} later on the main looper; then a TYPE_WIFI display is added, as the
 * system does.
 */
@Implements(value = DisplayManagerGlobal.class, isInAndroidSdk = false)
public class ShadowWifiDisplayService extends ShadowDisplayManagerGlobal {

    public static final String SINKS_PROPERTY = "sinks";
    /** Entries "name/address/flags" split by ';'; flags: a = available, c = can connect, r = remembered, s = stalls (stays connecting). */
    public static final String DEFAULT_SINKS = "Living Room TV/02:00:5e:10:00:01/acr;Bedroom TV/02:00:5e:10:00:02/ac";
    public static final long CONNECT_DELAY_MS = 1000;

    /** One sink as the system knows it. */
    public static final class Sink {
        final String name;
        final String address;
        String alias;
        boolean available;
        boolean canConnect;
        boolean remembered;
        boolean stalls;

        Sink(String name, String address, String flags) {
            this.name = name;
            this.address = address;
            available = flags.contains("a");
            canConnect = flags.contains("c");
            remembered = flags.contains("r");
            stalls = flags.contains("s");
        }

        WifiDisplay toWifiDisplay() {
            return new WifiDisplay(address, name, alias, available, canConnect, remembered);
        }
    }

    private final List<Sink> sinks = new ArrayList<>();
    private int featureState = WifiDisplayStatus.FEATURE_STATE_ON;
    private int scanState = WifiDisplayStatus.SCAN_STATE_NOT_SCANNING;
    private Sink activeSink;
    private int activeState = WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED;
    private int displayId = -1;
    private boolean paused;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable onConnected = () -> {
        activeState = WifiDisplayStatus.DISPLAY_STATE_CONNECTED;
        activeSink.remembered = true;
        displayId = ShadowDisplayManager.addDisplay("", Display.TYPE_WIFI);
        sendStatusChanged();
    };

    public ShadowWifiDisplayService() {
        setSinks(System.getProperty(SINKS_PROPERTY, DEFAULT_SINKS));
    }

    /** The stand-in behind the current DisplayManagerGlobal. */
    public static ShadowWifiDisplayService get() {
        return Shadow.extract(DisplayManagerGlobal.getInstance());
    }

    /** Replaces the sinks with those of a spec in the {@link #DEFAULT_SINKS} form. */
    public void setSinks(String spec) {
        sinks.clear();
        for (String entry : spec.split(";")) {
            String[] f = entry.trim().split("/");
            if (f.length >= 2) {
                sinks.add(new Sink(f[0].trim(), f[1].trim(), f.length > 2 ? f[2] : "ac"));
            }
        }
    }

    public void setFeatureState(boolean on) {
        featureState = on ? WifiDisplayStatus.FEATURE_STATE_ON : WifiDisplayStatus.FEATURE_STATE_OFF;
        sendStatusChanged();
    }

    public boolean isPaused() {
        return paused;
    }

    private Sink find(String address) {
        for (Sink s : sinks) {
            if (s.address.equals(address)) {
                return s;
            }
        }
        return null;
    }

    private void sendStatusChanged() {
        Intent intent = new Intent(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        intent.putExtra(DisplayManager.EXTRA_WIFI_DISPLAY_STATUS, getWifiDisplayStatus());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Implementation
    protected void startWifiDisplayScan() {
        // A scan only changes the scan state and leaves the sinks' availability as set, whereas
        // the system's scan finds sinks and updates it.
        scanState = WifiDisplayStatus.SCAN_STATE_SCANNING;
        sendStatusChanged();
    }

    @Implementation
    protected void stopWifiDisplayScan() {
        scanState = WifiDisplayStatus.SCAN_STATE_NOT_SCANNING;
        sendStatusChanged();
    }

    @Implementation
    protected void connectWifiDisplay(String address) {
        Sink sink = find(address);
        if (featureState != WifiDisplayStatus.FEATURE_STATE_ON || sink == null
                || !sink.available || !sink.canConnect || sink == activeSink) {
            return;
        }
        disconnectWifiDisplay();
        activeSink = sink;
        activeState = WifiDisplayStatus.DISPLAY_STATE_CONNECTING;
        sendStatusChanged();
        if (!sink.stalls) {
            handler.postDelayed(onConnected, CONNECT_DELAY_MS);
        }
    }

    @Implementation
    protected void disconnectWifiDisplay() {
        if (activeSink == null) {
            return;
        }
        handler.removeCallbacks(onConnected);
        if (displayId != -1) {
            ShadowDisplayManager.removeDisplay(displayId);
            displayId = -1;
        }
        activeSink = null;
        activeState = WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED;
        paused = false;
        sendStatusChanged();
    }

    @Implementation
    protected void pauseWifiDisplay() {
        // Only the flag changes; the system also pauses the stream to the sink.
        paused = activeState == WifiDisplayStatus.DISPLAY_STATE_CONNECTED;
    }

    @Implementation
    protected void resumeWifiDisplay() {
        paused = false;
    }

    /** As the system, only a remembered sink is renamed; an empty alias clears it. */
    @Implementation
    protected void renameWifiDisplay(String address, String alias) {
        Sink sink = find(address);
        if (sink != null && sink.remembered) {
            sink.alias = alias == null || alias.isEmpty() ? null : alias;
            sendStatusChanged();
        }
    }

    /** As the system, forgetting the active sink disconnects it. */
    @Implementation
    protected void forgetWifiDisplay(String address) {
        Sink sink = find(address);
        if (sink != null && sink.remembered) {
            sink.remembered = false;
            sink.alias = null;
            if (sink == activeSink) {
                disconnectWifiDisplay();
            } else {
                sendStatusChanged();
            }
        }
    }

    /** Lists the sinks that are available or remembered, as the system does. */
    @Implementation
    @Override
    protected WifiDisplayStatus getWifiDisplayStatus() {
        List<WifiDisplay> displays = new ArrayList<>();
        for (Sink s : sinks) {
            if (s.available || s.remembered) {
                displays.add(s.toWifiDisplay());
            }
        }
        return new WifiDisplayStatus(featureState, scanState, activeState,
                activeSink == null ? null : activeSink.toWifiDisplay(),
                displays.toArray(new WifiDisplay[0]), null);
    }
}
