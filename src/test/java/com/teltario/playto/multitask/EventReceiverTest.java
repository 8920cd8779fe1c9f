/*
 * Sends each broadcast through the application context and then drains the main looper, so the
 * manifest-registered EventReceiver has run before the assertions read what it did. The assertions
 * check services started or stopped as recorded by ShadowApplication, the latest toast, and the
 * Configure switches. Configure keeps its switches in static state that outlives a test, so
 * restoreSwitches turns all three back on after every test.
 */
package com.teltario.playto.multitask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.provider.Settings;

import com.teltario.playto.host.ShadowWifiDisplayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The broadcasts that the manifest's EventReceiver answers, sent as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // Robolectric delivers the broadcast on the main looper; without idling, the receiver
        // would not yet have run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreSwitches() {
        Configure.enableDLNA(true);
        Configure.enableWFD(true);
        Configure.enableAMD(true);
    }

    @Test
    public void userSwitchedToAnotherUserStopsTheService() {
        send(new Intent("android.intent.action.USER_SWITCHED").putExtra("android.intent.extra.user_handle", 0));
        // getNextStoppedService removes the entry it returns, so each assertion sees only what the
        // broadcast before it caused; handle 0 stops nothing, handle 10 stops MultitaskService.
        assertNull(app.getNextStoppedService());
        send(new Intent("android.intent.action.USER_SWITCHED").putExtra("android.intent.extra.user_handle", 10));
        assertEquals(MultitaskService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // The receiver also stores the new handle, read back here through Configure.
        assertEquals(10, Configure.getUserID(context));
    }

    @Test
    @Config(shadows = ShadowWifiDisplayService.class)
    public void miracastConnectedOrDisconnectedStartsOrStopsTheServiceAndPausesOrResumes() {
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        displays.connectWifiDisplay("02:00:5e:10:00:01");
        // Advances the clock past the shadow's connect delay so the Wi-Fi display is connected
        // before the connected broadcast arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowWifiDisplayService.CONNECT_DELAY_MS));
        send(new Intent("android.hardware.display.action.MIRACAST_DISPLAY_CONNECTED"));
        assertEquals(MultitaskService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        send(new Intent("com.teltario.playto.multitask.action.MIRACAST_PAUSE"));
        assertEquals("EventReceiver:miracast pause", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowWifiDisplayService.get().isPaused());
        send(new Intent("com.teltario.playto.multitask.action.MIRACAST_RESUME"));
        assertEquals("EventReceiver:miracast resume", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowWifiDisplayService.get().isPaused());

        // With video mode set to 0, the same connected broadcast stops the service instead of
        // starting it.
        Settings.System.putInt(context.getContentResolver(), "screen_sharing_video_mode", 0);
        send(new Intent("android.hardware.display.action.MIRACAST_DISPLAY_CONNECTED"));
        assertEquals(MultitaskService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // Video mode goes back to 1 so the disconnect case is tested apart from it; disconnecting
        // stops the service, and the final check shows nothing was started along the way.
        Settings.System.putInt(context.getContentResolver(), "screen_sharing_video_mode", 1);
        displays.disconnectWifiDisplay();
        send(new Intent("android.hardware.display.action.MIRACAST_DISPLAY_DISCONNECTED"));
        assertEquals(MultitaskService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertNull(app.getNextStartedService());
    }

    @Test
    public void withoutTheHiddenUserSwitchedConstantTheOtherActionsStillArrive() {
        String userSwitched = IntentHelper.ACTION_USER_SWITCHED;
        // Clears the constant the receiver reads for user switches, to show the receiver still
        // handles other actions; the finally block puts it back because it is static and later
        // tests need it.
        IntentHelper.ACTION_USER_SWITCHED = null;
        try {
            send(new Intent("com.teltario.playto.multitask.action.GET_UUID"));
            assertEquals("EventReceiver:uuid(0) = ", ShadowToast.getTextOfLatestToast());
        } finally {
            IntentHelper.ACTION_USER_SWITCHED = userSwitched;
        }
    }

    @Test
    public void testActionsToastAndSetTheSwitches() {
        send(new Intent("com.teltario.playto.multitask.action.GET_UUID"));
        assertEquals("EventReceiver:uuid(0) = ", ShadowToast.getTextOfLatestToast());

        // Each power-management action echoes its enable extra in a toast and sets the matching
        // switch, checked here through the field or the getter.
        send(new Intent("com.teltario.playto.multitask.action.PM_DLNA").putExtra("enable", false));
        assertEquals("EventReceiver:pm dlna enable: false", ShadowToast.getTextOfLatestToast());
        assertFalse(Configure.sEnableDLNA);
        send(new Intent("com.teltario.playto.multitask.action.PM_WFD").putExtra("enable", false));
        assertEquals("EventReceiver:pm wfd enable: false", ShadowToast.getTextOfLatestToast());
        assertFalse(Configure.isWFDEnable());
        send(new Intent("com.teltario.playto.multitask.action.PM_AMD").putExtra("enable", true));
        assertEquals("EventReceiver:pm amd enable: true", ShadowToast.getTextOfLatestToast());
        assertTrue(Configure.sEnableAMD);
    }
}
