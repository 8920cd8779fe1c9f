package com.teltario.playto.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.DLNA.DMC.DlnaHost;
import com.teltario.playto.DmrManager;
import com.teltario.playto.DmrManagerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * DlnaController as the multitask session uses it: over the messenger and AIDL binder that
 * DmrManager got from the DLNA service's stand-in, pushing to a renderer and reading the feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaControllerTest {

    /**
     * One of the default renderers. setUp selects it so pushes reach a renderer that exists.
     */
    private static final String UUID = "uuid-living-room-tv";

    /** The feedback arrives on the controller's own thread. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Built fresh for each test in setUp.
     */
    private DlnaController controller;

    /**
     * Each callback adds one string, with the MIME type or error code appended where given, so
     * tests can assert exact event order.
     */
    private final DlnaListener listener = new DlnaListener() {
        public void onDmsListUpdated() { events.add("dms list"); }
        public void onDmrListUpdated() { events.add("dmr list"); }
        public void onInternetMediaPrepared() { events.add("media prepared"); }
        public void onLocalPhotoPrepared() { events.add("photo prepared"); }
        public void onRendererCapability(boolean setmute, boolean setvolume, boolean seek) { events.add("capability"); }
        public void onSeekComplete() { events.add("seek complete"); }
        public void onError(String mimeType, int errorCode) { events.add("error " + mimeType + " " + errorCode); }
        public void onPrepared() { events.add("prepared"); }
        public void onPlaybackComplete() { events.add("complete"); }
        public void onServiceDied() { events.add("died"); }
        public void onDmrUnavailable() { events.add("unavailable"); }
        public void onDmrPlaying(String mimeType) { events.add("playing " + mimeType); }
        public void onDmrStopped(String mimeType) { events.add("stopped " + mimeType); }
    };

    @Before
    public void setUp() {
        DmrManager manager = DmrManagerTest.boundManager(DlnaHost.DEFAULT_RENDERERS, null);
        controller = new DlnaController(RuntimeEnvironment.getApplication(), listener);
        // The controller does not bind on its own here; it must get the manager's messenger and
        // binder before any command.
        controller.setBinder(manager.getMessenger(), manager.getRemoteService());
        controller.setSelectedDmrUuid(UUID);
    }

    /** The next event, once the service has handled what was sent to it. */
    private String next() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        String event = events.poll(5, TimeUnit.SECONDS);
        return event == null ? "nothing" : event;
    }

    @Test
    public void pushedVideoPlaysSeeksCompletesAndStopsOnce() throws Exception {
        // 125500 ms is reported back by getDuration as 125, whole seconds.
        controller.prepareLocalUri("/sdcard/Movies/clip.mp4", 125500);
        assertEquals("media prepared", next());
        assertEquals("prepared", next());
        assertEquals(125, controller.getDuration());

        controller.start();
        assertEquals("playing video/mp4", next());
        assertTrue(controller.isPlaying());
        // A seek to 60900 ms reads back as 60000, so position is kept in whole seconds.
        controller.seekTo(60900);
        assertEquals("seek complete", next());
        assertEquals(60000, controller.getCurrentPosition());
        controller.pause();
        assertFalse(controller.isPlaying());

        controller.start();
        assertEquals("playing video/mp4", next());
        // From 60 s, 65 s of fake time passes the 125 s end. The renderer reports completion, and
        // the position sits at the full 125000.
        shadowOf(Looper.getMainLooper()).idleFor(65, TimeUnit.SECONDS);
        assertEquals("complete", next());
        assertEquals(125000, controller.getCurrentPosition());

        controller.stop();
        assertEquals("stopped video/mp4", next());
        // A second stop feedback finds nothing playing: the next event is the seek's.
        controller.stop();
        controller.seekTo(0);
        assertEquals("seek complete", next());
    }

    @Test
    public void releaseWhilePlayingWaitsForTheStopFeedback() throws Exception {
        // A photo push produces prepared and then playing with no separate media-prepared event.
        controller.prepareInternetPhotoUri("http://media.example/photo.jpg", "image/jpeg", "photo", 640, 480);
        assertEquals("prepared", next());
        assertEquals("playing image/jpeg", next());

        // Release does not return silently: the stop feedback for the showing photo still reaches
        // the listener.
        controller.release();
        assertEquals("stopped image/jpeg", next());
    }

    @Test
    public void unknownRemovedAndDeadRenderersReachTheListener() throws Exception {
        // An unknown renderer uuid surfaces as an error event carrying the MIME type and code
        // 9001.
        controller.setSelectedDmrUuid("uuid-gone");
        controller.prepareInternetAudioUri("http://media.example/song.mp3", 200000, "audio/mpeg", "song", "album", "artist", "mp3", 2, 44100, 128000);
        assertEquals("media prepared", next());
        assertEquals("error audio/mpeg 9001", next());

        controller.setSelectedDmrUuid(UUID);
        controller.prepareInternetVideoUri("http://media.example/clip.mp4", 90000, "video/mp4", "clip", "aac", 2, 48000, 128000, "h264", 30, 4000000, 1280, 720);
        assertEquals("media prepared", next());
        assertEquals("prepared", next());
        DlnaHost.removeRenderer(UUID);
        assertEquals("unavailable", next());

        // Once the service is killed, the next command reports died. A later local photo still
        // gets its photo-prepared event before died.
        DlnaHost.killService();
        controller.pause();
        assertEquals("died", next());
        controller.prepareLocalUri("/sdcard/Pictures/photo.jpg", -1);
        assertEquals("photo prepared", next());
        assertEquals("died", next());
    }

    @Test
    public void aHeldRendererListOutlivesTheNextOneAndASearchWithoutUrlsIsHandled() throws Exception {
        controller.refreshAllDevices();
        assertEquals("dmr list", next());
        // Keeps the list object from the first refresh to check later that a new refresh does not
        // change it in place.
        List<String> names = controller.getDMRNameList();

        // A search that found nothing comes without a content list.
        Message search = Message.obtain(null, 204);
        // The message is sent straight to the controller's private reply messenger, taken by
        // reflection, with only a zero match count and no content list.
        search.getData().putInt("key_content_total_matches", 0);
        ((Messenger) ReflectionHelpers.getField(controller, "replyMessenger")).send(search);
        // A second refresh after that message must still answer, showing the message was handled
        // without breaking the reply handler.
        controller.refreshAllDevices();
        assertEquals("dmr list", next());
        assertEquals(Arrays.asList("Living Room TV", "Kitchen Speaker"), names);
    }
}
