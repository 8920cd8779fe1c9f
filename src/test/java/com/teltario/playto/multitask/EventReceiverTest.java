package com.teltario.playto.multitask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the broadcasts that the manifest's EventReceiver answers, sent as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private void send(Intent intent) {
        context.sendBroadcast(intent);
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
        assertNull(app.getNextStoppedService());
        send(new Intent("android.intent.action.USER_SWITCHED").putExtra("android.intent.extra.user_handle", 10));
        assertEquals(MultitaskService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(10, Configure.getUserID(context));
    }

    @Test
    public void testActionsToastAndSetTheSwitches() {
        send(new Intent("com.teltario.playto.multitask.action.GET_UUID"));
        assertEquals("EventReceiver:uuid(0) = ", ShadowToast.getTextOfLatestToast());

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
