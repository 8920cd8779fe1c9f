/*
 * Checks three groups of rules separately. A StateMachine fed display and media events must report
 * clone, hook, unhook and idle in the expected order. The helper classes must resolve each hidden
 * platform constant independently, and the Configure switches and lists must answer as shown.
 * State changes arrive through the listener, possibly after dispatch returns, so they are queued
 * and polled with a timeout.
 */
package com.teltario.playto.multitask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.Display;

import com.teltario.playto.export.Wfd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules the multitask service rests on: the state machine, the reflection helpers and the Configure switches. */
@RunWith(RobolectricTestRunner.class)
public class MultitaskRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stateMachineMovesThroughCloneHookUnhookAndIdle() throws Exception {
        // Each state is polled with a 5 second limit, since a change may arrive after dispatch
        // returns; the final 200 ms poll shows that no extra change follows.
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        StateMachine machine = new StateMachine(new StateMachine.StateListener() {
            public void onNewEvent(int event, MediaBundle bundle) {
            }

            public void onStateChanged(int state, MediaBundle bundle) {
                // Each change becomes the state name and the media CID, or a dash when there is no
                // media, e.g. "hook 7".
                states.add(StateMachine.State.name(state) + " " + (bundle.mMedia == null ? "-" : bundle.mMedia.getCID()));
            }
        });
        Wfd wfd = new Wfd();
        wfd.setDisplayId(1);
        // Adding display 1 moves the idle machine to clone.
        machine.dispatchDisplayAddEvent(new DisplayMetaData(wfd, null, null));
        assertEquals("clone -", states.poll(5, TimeUnit.SECONDS));
        machine.dispatchMediaAddEvent(media("com.other", 7));
        assertEquals("hook 7", states.poll(5, TimeUnit.SECONDS));
        // Adding media 7 a second time yields no change, so the next state polled is the one
        // caused by media 8.
        machine.dispatchMediaAddEvent(media("com.other", 7));
        machine.dispatchMediaAddEvent(media("com.teltario.ephoto", 8));
        assertEquals("a duplicate is dropped, a new media re-hooks", "hook 8", states.poll(5, TimeUnit.SECONDS));
        // Removing media from an in-house process goes to unhook, while removing media from
        // another process, as with 9 below, goes back to clone.
        machine.dispatchMediaRemoveEvent(8);
        assertEquals("removed from an in-house app", "unhook -", states.poll(5, TimeUnit.SECONDS));
        machine.dispatchMediaRemoveFromInHouseAP();
        assertEquals("clone -", states.poll(5, TimeUnit.SECONDS));
        machine.dispatchMediaAddEvent(media("com.other", 9));
        assertEquals("hook 9", states.poll(5, TimeUnit.SECONDS));
        machine.dispatchTerminateEvent();
        assertEquals("the remote player terminated", "clone -", states.poll(5, TimeUnit.SECONDS));
        machine.dispatchMediaAddEvent(media("com.other", 9));
        assertEquals("hook 9", states.poll(5, TimeUnit.SECONDS));
        machine.dispatchMediaRemoveEvent(9);
        assertEquals("clone -", states.poll(5, TimeUnit.SECONDS));
        // Removing display 2, which was never added, changes nothing; only removing display 1 goes
        // to idle.
        machine.dispatchDisplayRemoveEvent(2);
        machine.dispatchDisplayRemoveEvent(1);
        assertEquals("idle -", states.poll(5, TimeUnit.SECONDS));
        assertNull(states.poll(200, TimeUnit.MILLISECONDS));
        machine.release();
    }

    private static MediaMetaData media(String procName, int cid) {
        // Every media uses the same path, type and 640 by 360 size; only the process name and CID
        // vary.
        return new MediaMetaData(procName, cid, "/sdcard/a.mp4", "video/mp4", "", 640, 360);
    }

    @Test
    public void helpersLookUpEachHiddenConstantOnItsOwn() {
        // A constant missing on this platform yields null for a string or -1 for an int, without
        // stopping the others from resolving.
        assertNull("gone on this platform", IntentHelper.ACTION_HDMI_AUDIO_PLUG);
        assertEquals("android.intent.action.USER_SWITCHED", IntentHelper.ACTION_USER_SWITCHED);
        assertEquals("android.intent.extra.user_handle", IntentHelper.EXTRA_USER_HANDLE);
        assertEquals(-1, DisplayHelper.TYPE_HDMI);
        assertEquals(Display.TYPE_WIFI, DisplayHelper.TYPE_WIFI);

        ShadowDisplayManager.addDisplay("w640dp-h360dp");
        assertFalse("built-in and a plain second display are no Miracast sink", Utils.isDisplayConnected(context));
    }

    @Test
    public void aRecentTaskInTheAppsOwnPackageGivesItsActivityBack() {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        // The returned intent's component comes from the recent task's base intent, matched by
        // package name.
        task.baseIntent = new Intent(Intent.ACTION_VIEW).setClassName("com.teltario.ephoto", "com.teltario.ephoto.app.MovieActivity");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
        Intent intent = Utils.getIntentFromRecentTask(context, "com.teltario.ephoto");
        assertEquals(new ComponentName("com.teltario.ephoto", "com.teltario.ephoto.app.MovieActivity"), intent.getComponent());
    }

    @Test
    public void configureSwitches() {
        // DLNA counts as enabled only once the DLNA service package is installed.
        assertFalse("no DLNA app", Configure.isDLNAEnable(context));
        PackageInfo dlna = new PackageInfo();
        dlna.packageName = Constant.DLNA_SERVICE_PACKAGE_NAME;
        shadowOf(context.getPackageManager()).installPackage(dlna);
        assertTrue(Configure.isDLNAEnable(context));
        assertTrue(Configure.isAMDEnable(context));
        // AMD needs both its own switch and the DLNA switch; turning either off disables it.
        Configure.enableAMD(false);
        assertFalse(Configure.isAMDEnable(context));
        Configure.enableAMD(true);
        Configure.enableDLNA(false);
        assertFalse(Configure.isAMDEnable(context));
        Configure.enableDLNA(true);

        // The in-house check matches the whole package name, not a prefix.
        assertTrue(Configure.isInHouseAp("com.teltario.ephoto"));
        assertFalse(Configure.isInHouseAp("com.teltario.ephoto.x"));
        assertEquals("com.teltario.inhouseplayer.MovieActivity", Configure.getMovieClassName("com.teltario.inhouseplayer"));
        assertTrue(Configure.isVideoWhiteListPackageName("com.google.android.youtube.tv"));
        assertFalse(Configure.isAudioWhiteListPackageName("com.other"));

        // With no setting stored, video mode counts as on; storing 0 turns it off.
        assertTrue(Configure.isVideoModeOn(context));
        Settings.System.putInt(context.getContentResolver(), "screen_sharing_video_mode", 0);
        assertFalse(Configure.isVideoModeOn(context));
    }
}
