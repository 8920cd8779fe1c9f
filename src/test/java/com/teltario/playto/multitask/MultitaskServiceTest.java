/*
 * Runs the real MultitaskService under Robolectric, with a sink type chosen in Configure before
 * creation, a DLNA service installed through DlnaHost, and media-server clients driven through
 * MediaserverObserver. Tests feed it broadcasts and player events, then wait through
 * TestHost.waitFor for results that come asynchronously. These include the renderer's state read
 * from the DMCService fields, notifications, a Presentation on display 1, and the client's hook
 * state and reports. setUp and tearDown handle the state that is static and shared between tests:
 * media infos, subtitle notice flags, observer clients and the debug sink type.
 */
package com.teltario.playto.multitask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Presentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.media.multitask.MediaserverObserver;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.DLNA.DMC.DMCService;
import com.teltario.DLNA.DMC.DlnaHost;
import com.teltario.DLNA.DMC.IDMCService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

/** MultitaskService in its test mode, with the DLNA app's and the media server's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MultitaskServiceTest {
    /**
     * Identifiers of the two renderers passed to DlnaHost.install; rendererPlays compares the
     * playing renderer's uuid with one of them.
     */
    static final String DMR_UUID = "6e8c1068-70c9-45aa-9995-7427370d21d7";
    static final String AMD_UUID = "649433ee-1dd2-11b2-8497-a7db307f92cc";
    static final String CLIP = "/sdcard/Movies/clip.mp4";
    private final Application app = RuntimeEnvironment.getApplication();
    private DMCService dmc;
    private ServiceController<MultitaskService> service;

    @Before
    public void setUp() {
        // Installs a dmr and an amd renderer, each under its uuid, and keeps the DMCService whose
        // fields the tests read.
        dmc = DlnaHost.install(app, Arrays.asList(new String[] {"dmr", DMR_UUID}, new String[] {"amd", AMD_UUID}));
        // Robolectric's built-in display has id 0, so this added one gets id 1, the display that
        // presentationShown and the VideoPresentation test use.
        ShadowDisplayManager.addDisplay("w640dp-h360dp");
        // Marks the subtitle notice as already checked for every sink, so no dialog holds up
        // playback; one test clears it for DMR_SINK.
        for (String sink : new String[] {"WFD_SINK", "AMD_SINK", "DMR_SINK"})
            Configure.setSubtitleDialogChecked(app, sink, true);
        // ShadowMediaPlayer needs a media info for each data source it is given: the default
        // notification sound, which the service's silent stream plays, gets 1 s, and CLIP gets 60
        // s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        stop();
        // Removes every client still known to the media server so none leaks into the next test;
        // the sink type is reset because Configure keeps it statically.
        for (int cid : MediaserverObserver.native_getClients())
            MediaserverObserver.remove(cid);
        Configure.sDebugSinkType = DisplayMetaData.WFD_SINK;
    }

    /** Creates the service as the system does and waits for its clone state (the media server is watched). */
    private void start(int sinkType) throws Exception {
        // Set before create, so the service is created with it already in place.
        Configure.sDebugSinkType = sinkType;
        service = Robolectric.buildService(MultitaskService.class).create();
        TestHost.waitFor(() -> MediaserverObserver.observerCount() > 0);
    }

    private void stop() {
        // The null check lets a test that already stopped the service, or never started it, pass
        // through tearDown.
        if (service != null)
            service.destroy();
        service = null;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Drains the main looper so the service's runtime receivers have handled the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void photoTest(String cmd) {
        send(new Intent("com.teltario.playto.multitask.action.PHOTO_TEST")
                .putExtra("cmd", cmd).putExtra("uri", "/sdcard/DCIM/beach.jpg"));
    }

    /** Whether the DLNA stand-in's renderer plays, as its AIDL binder says, and what. */
    private boolean rendererPlays(String uuid, String mimeType) throws Exception {
        // All three must hold: the binder reports playing, and the uuid and mime type last given
        // to the DMCService match; each is read by reflection from private fields.
        return ReflectionHelpers.<IDMCService>getField(dmc, "aidl").isPlaying()
                && uuid.equals(ReflectionHelpers.getField(dmc, "uuid"))
                && mimeType.equals(ReflectionHelpers.getField(dmc, "mimeType"));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static boolean presentationShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Looks only at the latest dialog, so an earlier presentation that is still showing does
        // not count.
        return dialog instanceof Presentation && dialog.isShowing() && ((Presentation) dialog).getDisplay().getDisplayId() == 1;
    }

    @Test
    public void cloneStateTakesOverAPlayingAppOnTheAmdDebugSink() throws Exception {
        // The client is created and started before the service, so the service must take over an
        // app that is already playing when it reaches the clone state.
        MediaserverObserver.Client client = MediaserverObserver.addClient("com.teltario.ephoto", CLIP, "video/mp4", 3, 60000, 0);
        MediaserverObserver.start(client.cid);
        start(DisplayMetaData.AMD_SINK);
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        TestHost.waitFor(() -> client.connected && rendererPlays(AMD_UUID, "video/mp4"));

        // Destroying the service must drop the observer, unhook the client with a disconnect
        // report and unbind from the DLNA service.
        stop();
        assertTrue(MediaserverObserver.observerCount() == 0 && !client.isHooked());
        assertTrue(client.reports.get(client.reports.size() - 1).startsWith("disconnected 1 "));
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        MediaserverObserver.remove(client.cid);
    }

    @Test
    public void photoTestPushesToTheDebugSinkAndStops() throws Exception {
        // The DMR sink sends the photo to the renderer as image/jpeg with one notification; stop
        // clears both.
        start(DisplayMetaData.DMR_SINK);
        photoTest("set");
        TestHost.waitFor(() -> rendererPlays(DMR_UUID, "image/jpeg") && TestHost.logged("MultitaskService", "onPhotoPlayed"));
        TestHost.waitFor(() -> notifications().size() == 1);
        photoTest("stop");
        TestHost.waitFor(() -> !rendererPlays(DMR_UUID, "image/jpeg") && notifications().isEmpty());
        stop();

        // Restarted with the WFD sink, the same photo is shown in a Presentation on display 1
        // instead.
        start(DisplayMetaData.WFD_SINK);
        photoTest("set");
        TestHost.waitFor(() -> presentationShown() && notifications().size() == 1);
        // Kept before stopping, since the latest dialog could change once the photo is stopped.
        Dialog presentation = ShadowDialog.getLatestDialog();
        photoTest("stop");
        TestHost.waitFor(() -> !presentation.isShowing() && notifications().isEmpty());
    }

    @Test
    public void theMultitaskReceiversTakeBroadcastsOnlyFromHoldersOfTheAppsSignaturePermission() throws Exception {
        start(DisplayMetaData.DMR_SINK);
        // Finds the receiver the service registered at run time for the photo test action, then
        // compares its permission with the one the manifest puts on EventReceiver.
        ShadowApplication.Wrapper receiver = shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction("com.teltario.playto.multitask.action.PHOTO_TEST"))
                .findFirst().get();
        assertEquals("com.teltario.playto.permission.MULTITASK", receiver.broadcastPermission);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                app.getPackageManager().getPermissionInfo(receiver.broadcastPermission, 0).protectionLevel);
        assertEquals(receiver.broadcastPermission,
                app.getPackageManager().getReceiverInfo(new ComponentName(app, EventReceiver.class), 0).permission);
    }

    @Test
    public void aWebPhotoOfUnknownTypeIsRefusedAndTheNextPhotoPlays() throws Exception {
        start(DisplayMetaData.DMR_SINK);
        // A web photo with a null mime type is refused by DlnaPlayer; the local photo that follows
        // must still reach the renderer.
        service.get().setInternetPhotoURI("http://example.com/beach", null, "beach", 640, 480);
        TestHost.waitFor(() -> TestHost.logged("DlnaPlayer", "Unsupported mime type: null"));
        photoTest("set");
        TestHost.waitFor(() -> rendererPlays(DMR_UUID, "image/jpeg"));
    }

    @Test
    public void aVideoConnectsToTheDmrWhenItsSilentStreamCannotBeSetUp() throws Exception {
        // Makes setting up the notification sound fail; the video must reach the DMR anyway.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new IOException("no notification sound"));
        start(DisplayMetaData.DMR_SINK);
        MediaserverObserver.Client client = MediaserverObserver.addClient("com.teltario.ephoto", CLIP, "video/mp4", 3, 60000, 0);
        MediaserverObserver.prepare(client.cid);
        MediaserverObserver.start(client.cid);
        TestHost.waitFor(() -> client.connected && rendererPlays(DMR_UUID, "video/mp4"));
    }

    @Test
    public void aReleasedNotificationBarShowsNothing() {
        RemotePlayerNotificationBar bar = new RemotePlayerNotificationBar(app);
        bar.release();
        bar.show(CLIP, "clip.mp4", "dmr", true);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void afterAPlainOkOnTheSubtitleNoticeTheNextVideoIsNoticedAndHooked() throws Exception {
        // Only the DMR notice is left unchecked, so each video played through it raises the
        // notice.
        Configure.setSubtitleDialogChecked(app, "DMR_SINK", false);
        start(DisplayMetaData.DMR_SINK);
        for (String proc : new String[] {"com.teltario.ephoto", "com.google.android.youtube"}) {
            // The dialog from before this client starts is kept, so the wait below notices only a
            // new one.
            AlertDialog earlier = ShadowAlertDialog.getLatestAlertDialog();
            MediaserverObserver.Client client = MediaserverObserver.addClient(proc, CLIP, "video/mp4", 3, 60000, 0);
            MediaserverObserver.prepare(client.cid);
            MediaserverObserver.start(client.cid);
            TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != earlier);
            // A plain OK leaves the notice unchecked, so the second process's video must raise it
            // again before being hooked.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.waitFor(() -> client.isHooked() && rendererPlays(DMR_UUID, "video/mp4"));
        }
    }

    /** The window system's part: the presentation's surface comes up. */
    private static void createSurface() throws Exception {
        // Robolectric's fake surface holder only records callbacks, so surfaceCreated is called on
        // each of them by hand once the presentation's SurfaceView exists.
        TestHost.waitFor(() -> presentationShown() && surfaceView(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        SurfaceView view = surfaceView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
    }

    private static SurfaceView surfaceView(View view) {
        // Depth-first search returning the first SurfaceView in child order; a view that is not a
        // ViewGroup ends the loop at once and gives null.
        if (view instanceof SurfaceView)
            return (SurfaceView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SurfaceView found = surfaceView(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void aVideoPlayedToItsEndOnThePresentationStartsAgainOnItsPlayer() throws Exception {
        String clip = "/sdcard/Movies/short.mp4";
        // A 1 second clip, so playback completes quickly and the presentation closes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        start(DisplayMetaData.WFD_SINK);
        MediaserverObserver.Client client = MediaserverObserver.addClient("com.teltario.ephoto", clip, "video/mp4", 3, 1000, 0);
        MediaserverObserver.prepare(client.cid);
        MediaserverObserver.start(client.cid);
        createSurface();
        // Kept before completion, because the closed presentation's surface must be destroyed by
        // hand below, as the window system would do.
        Dialog ended = ShadowDialog.getLatestDialog();
        TestHost.waitFor(() -> client.reports.contains("playbackcompleted") && !ended.isShowing());
        SurfaceView view = surfaceView(ended.getWindow().getDecorView());
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(view.getHolder());

        // Starting the client again must bring up a new presentation and play again on the remote
        // player's MediaPlayer, which is read from private fields.
        MediaserverObserver.start(client.cid);
        createSurface();
        Object player = ReflectionHelpers.getField(service.get(), "mRemotePlayer");
        TestHost.waitFor(() -> ReflectionHelpers.<MediaPlayer>getField(player, "mMedia").isPlaying());
    }

    @Test
    public void theVideoSizeFromAPlayerThreadResizesTheSurface() throws Exception {
        VideoPresentation presentation = new VideoPresentation(app, app.getSystemService(DisplayManager.class).getDisplay(1), null);
        presentation.show();
        TestHost.waitFor(() -> presentation.getSurfaceView() != null);
        SurfaceView view = presentation.getSurfaceView();
        presentation.setHolder(view.getHolder());
        // setVideoSize runs on a thread other than the main one; get waits for it to return and
        // rethrows, wrapped, anything it threw.
        FutureTask<Void> player = new FutureTask<>(() -> presentation.setVideoSize(100, 100), null);
        new Thread(player).start();
        player.get();
        // A 100 by 100 video must end with a square, non-empty measured view.
        TestHost.waitFor(() -> view.getMeasuredWidth() > 0 && view.getMeasuredWidth() == view.getMeasuredHeight());
    }

    private void phone(int callState, String action) throws Exception {
        // The call state is set before the broadcast so the receiver reads the new state when it
        // runs.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
        send(new Intent(action));
    }

    @Test
    public void mediaServerEventsHookAnotherAppsPlayerAndItsControlsWork() throws Exception {
        start(DisplayMetaData.WFD_SINK);
        MediaserverObserver.Client client = MediaserverObserver.addClient("com.teltario.ephoto", CLIP, "video/mp4", 3, 60000, 0);
        int cid = client.cid;
        MediaserverObserver.prepare(cid);
        // Preparing alone makes the service observe the client and count one dummy, before any
        // start.
        TestHost.waitFor(() -> client.observed == 1 && client.dummy == 1);
        MediaserverObserver.start(cid);
        createSurface();
        TestHost.waitFor(() -> client.connected && MediaserverObserver.isPlaying(cid) && notifications().size() == 1);

        // the app's own controls and the notification's pause reach the remote player
        MediaserverObserver.pause(cid);
        TestHost.waitFor(() -> !MediaserverObserver.isPlaying(cid));
        // Sent while the player is paused, the notification's pause action starts it again, so it
        // toggles.
        send(new Intent("intent.action.com.asus.miracast.MEDIA_PAUSE"));
        TestHost.waitFor(() -> MediaserverObserver.isPlaying(cid));

        // a ringing or outgoing call pauses, idle resumes
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        TestHost.waitFor(() -> !MediaserverObserver.isPlaying(cid));
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        TestHost.waitFor(() -> MediaserverObserver.isPlaying(cid));
        phone(TelephonyManager.CALL_STATE_OFFHOOK, Intent.ACTION_NEW_OUTGOING_CALL);
        TestHost.waitFor(() -> !MediaserverObserver.isPlaying(cid));
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        TestHost.waitFor(() -> MediaserverObserver.isPlaying(cid));

        // the notification's open control starts the in-house app's movie screen on the clip
        notifications().get(0).contentIntent.send();
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.teltario.ephoto.app.MovieActivity", open.getComponent().getClassName());
        assertEquals(CLIP, open.getData().toString());

        // screen off gives the player back, screen on hooks it again
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        TestHost.waitFor(() -> !client.isHooked());
        assertTrue(client.reports.get(client.reports.size() - 1).startsWith("disconnected 1 "));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        TestHost.waitFor(client::isHooked);

        // the app lets its player go: the remote player stays for the in-house app until closed
        MediaserverObserver.remove(cid);
        // This StateMachine log line shows that the removal took the machine from hook to unhook
        // rather than back to clone.
        TestHost.waitFor(() -> TestHost.logged("StateMachine",
                "handleMessage: event:[STATE_CHANGED_EVENT: MEDIA_REMOVE], StateChanged:[hook -> unhook]"));
        assertTrue(client.isHooked() && notifications().size() == 1);
        send(new Intent("intent.action.com.asus.miracast.REMOTEPLAYER_CLOSE"));
        TestHost.waitFor(() -> !client.isHooked() && notifications().isEmpty());
    }
}
