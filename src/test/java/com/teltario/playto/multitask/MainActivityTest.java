/*
 * Builds MainActivity through Robolectric and drives the switch it puts in the action bar.
 * setRunning plays the system's part by filling the running-service list of the shadowed
 * ActivityManager that the activity consults. Starting and stopping are read back from
 * ShadowApplication's queues, whose getters consume the entries they return.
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
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/** The activity's switch starts and stops MultitaskService and shows whether it runs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The system's part: ActivityManager lists the service as running or not. */
    static void setRunning(Context context, boolean running) {
        // An empty list when not running; otherwise one entry whose component names
        // MultitaskService in this context's package.
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(context, MultitaskService.class);
            services.add(info);
        }
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    @Test
    public void switchStartsAndStopsTheServiceAndShowsItsState() throws Exception {
        Intent intent = new Intent().setClassName("com.teltario.playto", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        ShadowApplication app = shadowOf(activity.getApplication());
        // Launching the activity alone starts the service once.
        assertEquals(MultitaskService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        Switch button = (Switch) activity.getActionBar().getCustomView();
        // Unchecked because the running list is still empty at this point.
        assertFalse(button.isChecked());

        // the service runs: a status refresh shows it and starts nothing
        setRunning(activity, true);
        // Pausing and resuming makes the activity check the running list again; the nulls below
        // show the refresh starts or stops nothing.
        controller.pause().resume();
        assertTrue(button.isChecked());
        assertNull(app.getNextStartedService());
        assertNull(app.getNextStoppedService());

        // the user turns it off: stopped, and the switch follows the service's state
        button.performClick();
        assertEquals(MultitaskService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // The switch stays disabled after a click until the activity has seen the service's new
        // state, and waitFor keeps polling until that happens.
        assertFalse(button.isEnabled());
        setRunning(activity, false);
        TestHost.waitFor(button::isEnabled);
        assertFalse(button.isChecked());

        // Clicking the unchecked switch starts the service again.
        button.performClick();
        assertEquals(MultitaskService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }
}
