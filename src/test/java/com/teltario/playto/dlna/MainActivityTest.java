package com.teltario.playto.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.teltario.DLNA.DMC.DMCService;
import com.teltario.DLNA.DMC.DlnaHost;
import com.teltario.playto.host.MediaStoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The DLNA demo screen as a user runs it, over its own DlnaController bound to the DLNA service's
 * stand-in and the media store's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The screen's views, in the order it adds them. */
    private static final int RENDERERS = 0, CONTENT = 1, SEEK_BAR = 2, REFRESH = 3, QUERY = 4, PLAY = 5, PAUSE = 6, TEST = 7;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Returned by install, it exposes the last message the screen's controller sent, which
     * lastCommand asserts on.
     */
    private DMCService service;
    private ActivityController<MainActivity> screen;
    /**
     * The screen's root layout, the first child of the content frame. Its children are addressed
     * by the index constants.
     */
    private ViewGroup layout;

    @Before
    public void setUp() {
        service = DlnaHost.install(app, DlnaHost.parseRenderers(DlnaHost.DEFAULT_RENDERERS));
        MediaStoreHost.install();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        layout = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void tearDown() {
        // Skips leaving when a test has already destroyed the screen, since destroy cannot run
        // twice.
        if (!screen.get().isDestroyed())
            leave();
    }

    /** Leaves the screen and waits until its controller has unbound. */
    private void leave() {
        screen.pause().stop().destroy();
        // Destroying starts the unbind, but the test waits until the shadow application records an
        // unbound connection.
        await(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; feedback comes on the controller's thread. */
    private static void await(BooleanSupplier done) {
        // Wall-clock deadline: the controller's thread runs in real time, not on the looper's fake
        // clock.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                // Gives the controller's thread time to post its feedback before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private View view(int index) {
        return layout.getChildAt(index);
    }

    private void click(int button) {
        view(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int list, int row) {
        ((ListView) view(list)).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Object> rows(int list) {
        List<Object> rows = new ArrayList<>();
        ListAdapter adapter = ((ListView) view(list)).getAdapter();
        // An unset adapter yields an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add(adapter.getItem(i));
        return rows;
    }

    private void refreshAndSelect(int renderer) {
        click(REFRESH);
        // Two rows are the default renderers, so the refresh reply has arrived.
        await(() -> rows(RENDERERS).size() == 2);
        tap(RENDERERS, renderer);
    }

    /** The seek bar's next value from its poller. */
    private int polledProgress() {
        SeekBar bar = (SeekBar) view(SEEK_BAR);
        // Resetting to 0 means a real reading of 0 would time out. Every call here expects a
        // nonzero value.
        bar.setProgress(0);
        await(() -> bar.getProgress() != 0);
        return bar.getProgress();
    }

    private static void playFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Bundle lastCommand(int what) {
        assertEquals(what, service.lastCommand.what);
        return service.lastCommand.getData();
    }

    @Test
    public void refreshListsTheRenderersAndATapSelectsOne() {
        // Row 1 is Kitchen Speaker, the second default renderer.
        refreshAndSelect(1);
        assertEquals(Arrays.asList("Living Room TV", "Kitchen Speaker"), rows(RENDERERS));
        click(TEST);
        assertEquals("uuid-kitchen-speaker", lastCommand(507).getString("key_device_uuid"));

        // Registered with the service, the screen hears of a new renderer.
        DlnaHost.addRenderer("Bedroom TV", "uuid-3");
        await(() -> rows(RENDERERS).size() == 3);
    }

    @Test
    public void aTappedLocalVideoIsPushedAndTheSeekBarFollowsIt() {
        refreshAndSelect(0);
        click(QUERY);
        assertEquals(Arrays.asList("clip.mp4", "trailer.mp4"), rows(CONTENT));

        tap(CONTENT, 1);
        // Tapping content row 1 pushes trailer.mp4 to the selected renderer. The pushed duration
        // is in seconds, 90, while the seek bar's max is in milliseconds, 90000.
        Bundle push = lastCommand(502);
        assertEquals("uuid-living-room-tv", push.getString("key_device_uuid"));
        assertEquals("/sdcard/Movies/trailer.mp4", push.getString("key_mediainfo_path"));
        assertEquals(90, push.getInt("key_mediainfo_duration"));
        assertEquals(90000, ((SeekBar) view(SEEK_BAR)).getMax());

        click(PLAY);
        playFor(30);
        assertEquals(30000, polledProgress());
    }

    @Test
    public void playPauseAndSeekDriveTheRendererAndTheTestButtonPushesAPhoto() {
        refreshAndSelect(0);
        click(QUERY);
        tap(CONTENT, 0);
        click(PLAY);
        playFor(20);
        assertEquals(20000, polledProgress());

        click(PAUSE);
        // Paused, another 20 s leaves progress at 20000.
        playFor(20);
        assertEquals(20000, polledProgress());

        // A step of a twentieth of 125.5 s: the renderer seeks to 26 s.
        view(SEEK_BAR).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // 125.5 s over 20 is a 6275 ms step, so 20000 plus 6275 gives 26275. The renderer reports
        // whole seconds, 26000.
        assertEquals(26000, polledProgress());

        click(TEST);
        Bundle push = lastCommand(507);
        // The photo the test button pushes is described by the bundle's URL and MIME type keys.
        assertEquals("http://www.example.com/photo.jpg", push.getString("pushbuffer.uri.bundle.key.url"));
        assertEquals("image/jpeg", push.getString("pushbuffer.uri.bundle.key.mimetype"));
    }

    @Test
    public void leavingTheScreenStopsTheRendererThenUnbinds() {
        refreshAndSelect(0);
        click(QUERY);
        tap(CONTENT, 0);
        click(PLAY);
        // Waits until the screen logs under tag Main that the renderer is playing, so leaving
        // finds something to stop.
        await(() -> logged("onDMRPlayed"));

        leave();
        // The stop feedback is logged before the unbind that leave waits for.
        assertTrue(logged("onDMRStopped"));
        lastCommand(2);
        // After leaving, no service connection stays bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aSeekBarUpdatePostedBeforeTheScreenIsDestroyedDoesNothing() throws InterruptedException {
        refreshAndSelect(0);
        click(QUERY);
        tap(CONTENT, 0);
        // Pauses and stops the screen without destroying it, so work it posts can still be
        // pending.
        screen.pause().stop();
        // Spins until something is posted to the main looper. destroy then runs while that update
        // is still pending, and the await idles it afterwards; the test passes if nothing throws.
        while (shadowOf(Looper.getMainLooper()).isIdle())
            Thread.sleep(10);
        screen.destroy();
        await(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    /**
     * Exact match against every log message under tag Main.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Main"))
            if (item.msg.equals(message))
                return true;
        return false;
    }
}
