package com.teltario.playto.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltario.DLNA.DMC.DMCService;
import com.teltario.DLNA.DMC.DlnaHost;
import com.teltario.playto.PlayToAnalyticsTracker;
import com.teltario.playto.PlayToConstantData;
import com.teltario.playto.PlayToService;
import com.teltario.playto.R;
import com.teltario.playto.export.Amd;
import com.teltario.playto.export.Dmr;
import com.teltario.playto.export.PlayToServiceStub;
import com.teltario.playto.export.RemoteMediaPlayerListenerStub;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.host.MediaStoreHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The multitask session as a client app uses it: PlayToService bound, a renderer of the DLNA
 * service's stand-in selected through the PlayTo binder, media pushed through the service's commands.
 */
@RunWith(RobolectricTestRunner.class)
public class MultitaskServiceTest {
    private static final String MULTITASK = "com.teltario.playto.export.IPlayToMultitaskService";
    private static final String PLAYER = "com.teltario.playto.export.IRemoteMediaPlayer";
    private static final String KEY_BINDER = "key_bundle_binder", KEY_STRING = "key_bundle_string",
            KEY_INT = "key_bundle_int_extra", KEY_BOOLEAN = "key_bundle_boolean";
    private static final String SONG = "content://media/external/audio/media/2";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Replies come on the main looper, some of them sent from the controller's thread. */
    private final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    /**
     * Replies are copied with Message.obtain because the original is recycled once handleMessage
     * returns.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            replies.add(Message.obtain(message));
        }
    });
    /** What the player's listener hears: the request, then its what or boolean. */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final RemoteMediaPlayerListenerStub listener = new RemoteMediaPlayerListenerStub() {
        @Override
        public void onRequest(int request, Bundle data) {
            // Recorded as the request code, then the boolean if present, else the what, e.g. "206
            // true" or "201 801".
            heard.add(request + (data == null ? "" : data.containsKey(KEY_BOOLEAN) ? " " + data.getBoolean(KEY_BOOLEAN)
                    : " " + data.getInt("key_bundle_int_what")));
        }
    };
    private DMCService dmc;
    private Messenger service;
    private com.teltario.playto.export.PlayToService playTo;
    private IBinder multitask;

    @Before
    public void setUp() throws RemoteException {
        // The default renderers include "Living Room TV", which setUp selects.
        dmc = DlnaHost.install(app, DlnaHost.parseRenderers(DlnaHost.DEFAULT_RENDERERS));
        MediaStoreHost.install();
        // Local media is read with this permission. One test denies it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the media files and the notification sound, as the media framework reads them
        media("/sdcard/Music/song.mp3", "audio/mpeg", "200000");
        media("http://media.example/song.mp3", "audio/mpeg", "200000");
        ShadowMediaMetadataRetriever.addMetadata("http://media.example/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        media("/sdcard/Movies/clip.mp4", "video/mp4", "125500");
        media("/sdcard/Movies/trailer.mp4", "video/mp4", "90000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = new Messenger(Robolectric.buildService(PlayToService.class).create().get()
                .onBind(new Intent(PlayToConstantData.ACTION_START_PLAYTO_SERVICE)));
        // Command 3 replies with the PlayTo binder in its data.
        send(3, null);
        playTo = PlayToServiceStub.asInterface(
                next(replies).getData().getBinder(PlayToConstantData.KEY_AIDL_BINDER));
        playTo.pause(); // binds the DLNA service
        // The DLNA bind completes on the main looper, so targets are listed only after idling.
        idle();
        for (Object target : playTo.getAvailableTargets())
            if (((RemoteTarget) target).getDeviceName().equals("Living Room TV"))
                playTo.selectTarget((RemoteTarget) target);
        idle();
    }

    private static void media(String path, String mimeType, String durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mimeType);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(int command, Bundle data) throws RemoteException {
        Message message = Message.obtain(null, command);
        // replyTo sends the service's replies to the replies queue.
        message.replyTo = client;
        if (data != null)
            message.setData(data);
        service.send(message);
        idle();
    }

    /** The next one, or null when none comes within 2 s. */
    private static <T> T next(BlockingQueue<T> queue) {
        // 200 rounds of 10 ms sleep make the 2 s. Each round idles first, so replies posted to the
        // main looper are delivered.
        for (int i = 0; i < 200; i++) {
            idle();
            T reply = queue.poll();
            if (reply != null)
                return reply;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * Binder, Integer, or else String. Any other type fails the cast.
     */
    private static Bundle bundle(String key, Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof IBinder)
            bundle.putBinder(key, (IBinder) value);
        else if (value instanceof Integer)
            bundle.putInt(key, (Integer) value);
        else
            bundle.putString(key, (String) value);
        return bundle;
    }

    /** A call as a client makes it on the multitask or the player binder: code 1, a number and a bundle. */
    private static Bundle call(IBinder binder, String descriptor, int code, Bundle in) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Request layout: interface token, the command code, a presence flag, then the bundle
            // if any. The transaction code is always 1.
            data.writeInterfaceToken(descriptor);
            data.writeInt(code);
            data.writeInt(in == null ? 0 : 1);
            if (in != null)
                in.writeToParcel(data, 0);
            binder.transact(1, data, reply, 0);
            reply.readException();
            // Reply layout: exception header, then a flag and an optional bundle. Flag 0 reads as
            // null.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            // Recycled in finally, so they go back even when transact or readException throws.
            data.recycle();
            reply.recycle();
        }
    }

    private static Bundle invoke(IBinder player, int code, Bundle in) throws RemoteException {
        Bundle out = call(player, PLAYER, code, in);
        // Idled so listener callbacks and renderer commands posted to the main looper have run
        // before the result is checked.
        idle();
        return out;
    }

    @Test
    public void pushLocalPhotoPlaysOnTheRendererAndStopsOnCommand7() throws RemoteException {
        send(5, bundle(PlayToConstantData.KEY_URL, "content://media/external/images/media/3"));
        // The content URI is resolved to its file path before it reaches the DLNA service, and the
        // push asks to play directly.
        assertEquals(502, dmc.lastCommand.what);
        assertEquals("/sdcard/Pictures/photo.jpg", dmc.lastCommand.getData().getString("key_mediainfo_path"));
        assertTrue(dmc.lastCommand.getData().getBoolean("key_is_play_directly"));
        assertEquals(103, next(replies).what);

        send(7, null);
        assertEquals(104, next(replies).what);

        dmc.lastCommand = null;
        // After command 7 a further push reaches no renderer and gets no reply.
        send(5, bundle(PlayToConstantData.KEY_URL, "content://media/external/images/media/9"));
        assertNull(dmc.lastCommand);
        assertTrue(replies.isEmpty());
    }

    private static Bundle internetPhoto(int height) {
        Bundle photo = bundle(PlayToConstantData.KEY_URL, "http://media.example/photo.jpg");
        photo.putString(PlayToConstantData.KEY_MIMETYPE, "image/jpeg");
        photo.putString(PlayToConstantData.KEY_TITLE, "Beach");
        photo.putInt(PlayToConstantData.KEY_WIDTH, 640);
        // A height of 0 leaves KEY_HEIGHT out, making the request incomplete.
        if (height > 0)
            photo.putInt(PlayToConstantData.KEY_HEIGHT, height);
        return photo;
    }

    @Test
    public void pushInternetPhotoReachesTheRendererAndAnIncompleteRequestIsSkipped() throws RemoteException {
        send(6, internetPhoto(480));
        assertEquals(507, dmc.lastCommand.what);
        Bundle pushed = dmc.lastCommand.getData();
        // Width and height arrive at the renderer as strings.
        assertEquals("http://media.example/photo.jpg image/jpeg Beach 640 480", pushed.getString("pushbuffer.uri.bundle.key.url")
                + " " + pushed.getString("pushbuffer.uri.bundle.key.mimetype") + " " + pushed.getString("pushbuffer.uri.bundle.key.title")
                + " " + pushed.getString("pushbuffer.uri.bundle.key.width") + " " + pushed.getString("pushbuffer.uri.bundle.key.height"));
        assertEquals(103, next(replies).what);

        dmc.lastCommand = null;
        send(6, internetPhoto(0));
        // The request without a height is dropped before the renderer and gets no reply.
        assertNull(dmc.lastCommand);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void remotePlayerPlaysLocalAndInternetMusicAndTellsItsListener() throws RemoteException {
        IBinder player = createPlayer(SONG);
        // Command 11 with the current player's URI gives back that same player.
        assertEquals(player, call(multitask, MULTITASK, 11, bundle(KEY_STRING, SONG)).getBinder(KEY_BINDER));
        assertEquals("204", next(heard));

        invoke(player, 101, null);
        assertEquals("206 true", next(heard));
        invoke(player, 104, bundle(KEY_INT, 60000));
        // A seek brings two events whose order depends on the renderer's thread.
        assertEquals("205, 206 true", nextTwo());
        assertEquals(60000, invoke(player, 105, null).getInt(KEY_INT));
        assertEquals(200000, invoke(player, 106, null).getInt(KEY_INT));
        assertTrue(invoke(player, 107, null).getBoolean(KEY_BOOLEAN));
        invoke(player, 102, null);
        assertEquals("206 false", next(heard));
        assertFalse(invoke(player, 107, null).getBoolean(KEY_BOOLEAN));

        // played to the end: completed, with the bookmark at the full duration
        invoke(player, 101, null);
        assertEquals("206 true", next(heard));
        // From the 60 s mark, 140 s of main-looper time reaches the song's end: 60 + 140 = 200 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(140));
        assertEquals("203", next(heard));
        assertEquals("206 false", next(heard));
        // Completion sends the first bookmark, at the full duration.
        assertEquals("1: 200000/200000", bookmark());

        // released 30 s in: the bookmark keeps that position
        invoke(player, 104, bundle(KEY_INT, 30000));
        assertEquals("205, 206 false", nextTwo());
        invoke(player, 103, null);
        assertEquals("207", next(heard));
        // Release sends a second bookmark, at the 30 s seek position.
        assertEquals("2: 30000/200000", bookmark());
        // A released player answers 107 with no bundle.
        assertNull(invoke(player, 107, null));

        heard.clear();
        createPlayer("http://media.example/song.mp3");
        // An internet song goes as a URI push, carrying the artist from the retriever's metadata.
        assertEquals(506, dmc.lastCommand.what);
        assertEquals("Band", dmc.lastCommand.getData().getString("pushbuffer.uri.bundle.key.artist"));
        assertEquals("204", next(heard));
    }

    /** The next two that the listener hears, in either order: the renderer's feedback comes on its own thread. */
    private String nextTwo() {
        // The TreeSet orders the two, so arrival order does not matter. Brackets are stripped,
        // e.g. "205, 206 true".
        return new TreeSet<>(Arrays.asList(next(heard), next(heard))).toString().replaceAll("[\\[\\]]", "");
    }

    /** A player with the listener set, preparing the media. */
    private IBinder createPlayer(String media) throws RemoteException {
        send(9, null);
        // Command 9 replies with the multitask binder. The field is overwritten each time, so
        // later calls use the newest one.
        multitask = next(replies).getData().getBinder(PlayToConstantData.KEY_AIDL_BINDER);
        IBinder player = call(multitask, MULTITASK, 10, null).getBinder(KEY_BINDER);
        // The listener (108) is set before preparing (100), so the prepared event is heard.
        invoke(player, 108, bundle(KEY_BINDER, listener));
        invoke(player, 100, bundle(KEY_STRING, media));
        return player;
    }

    /** How many bookmarks went out, and the last one. */
    private String bookmark() {
        int count = 0;
        Bundle last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals("com.teltario.playto.action.PLAYTO_REMOTEPLAYER_RELEASE")) {
                count++;
                last = intent.getBundleExtra("key_bookmark_bundle");
            }
        assertEquals(SONG, last.getString("key_bookmark_url"));
        return count + ": " + last.getInt("key_bookmark_position") + "/" + last.getInt("key_bookmark_duration");
    }

    @Test
    public void withoutTheStoragePermissionThePlayerAsksForItAndTheRendererIsLeft() throws RemoteException {
        // Without the permission, preparing fails with 203, a dialog asks for it and the active
        // target is cleared.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        createPlayer(SONG);
        assertEquals("203", next(heard));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.extended_mode_need_runtime_permission), shadowOf(dialog).getMessage());
        assertNull(playTo.getActiveTarget());
    }

    /** The player's notification as the shade shows it, or null. */
    private View notification() {
        // The player's notification is posted under id 123. Its content view is inflated into a
        // parent to read its texts.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(123);
        return shown == null ? null : shown.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationShowsTheMediaOnTheRendererAndItsButtonsControlThePlayer() throws Exception {
        IBinder player = createPlayer(SONG);
        assertEquals("204", next(heard));
        invoke(player, 101, null);
        Bundle hook = bundle("key_bundle_string_hookpackage", "com.example.player");
        hook.putString("key_bundle_string_hookclass", "com.example.player.PlayerActivity");
        // 109 with a hook package and class shows the notification, and 110 removes it.
        invoke(player, 109, hook);
        View shown = notification();
        // Title "song" is the file name without extension; the content is the renderer's name.
        assertEquals("song Living Room TV", text(shown, R.id.title) + " " + text(shown, R.id.content));

        shown.findViewById(R.id.pause).performClick();
        idle();
        assertFalse(invoke(player, 107, null).getBoolean(KEY_BOOLEAN));
        // The notification is rebuilt on pause, so its view is applied again before the button is
        // pressed a second time.
        notification().findViewById(R.id.pause).performClick();
        idle();
        assertTrue(invoke(player, 107, null).getBoolean(KEY_BOOLEAN));

        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(123).contentIntent.send();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The content intent opens the hooked class, with the media's file path as data.
        assertEquals("com.example.player.PlayerActivity /sdcard/Music/song.mp3", opened.getComponent().getClassName() + " " + opened.getData());

        invoke(player, 110, null);
        assertNull(notification());
        invoke(player, 109, null);
        heard.clear();
        // Stop releases the player (207) and removes the notification.
        notification().findViewById(R.id.stop).performClick();
        idle();
        assertEquals("207", next(heard));
        assertNull(notification());
    }

    @Test
    public void aReleasedNotificationBarShowsNothing() {
        RemotePlayerNotificationBar bar = new RemotePlayerNotificationBar(app);
        bar.release();
        bar.showNotificationForUri("/sdcard/Music/song.mp3", "song", "Living Room TV", true);
        assertNull(notification());
    }

    private void volumeKey(int stream, int volume) {
        // Carries the stream, the new volume and a previous volume of 5.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volume)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 5));
        idle();
    }

    @Test
    public void volumeKeysDuringPlaybackShowTheRendererToastAtMostOnceASecond() throws Exception {
        createPlayer(SONG);
        assertEquals("204", next(heard));
        int toasts = ShadowToast.shownToastCount();
        volumeKey(AudioManager.STREAM_MUSIC, 6);
        assertEquals(app.getString(R.string.dmr_not_support_volume_adjust), ShadowToast.getTextOfLatestToast());
        volumeKey(AudioManager.STREAM_MUSIC, 7);
        volumeKey(AudioManager.STREAM_RING, 6);
        volumeKey(AudioManager.STREAM_MUSIC, 5);
        // Within one second, the second music change and the ring change bring no new toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        Thread.sleep(1001); // the app's clock is the wall clock
        volumeKey(AudioManager.STREAM_MUSIC, 4);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void thePlayerIsPreparedEvenWhenTheSilentMusicPlayerCannotOpenTheSound() throws RemoteException {
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new IOException("no sound"));
        createPlayer(SONG);
        assertEquals("204", next(heard));
    }

    @Test
    public void videoShowsTheSubtitleNoticeFirstUnlessDontShowAgainWasTicked() throws RemoteException {
        dmc.lastCommand = null;
        createPlayer("content://media/external/video/media/1");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dmr_not_support_subtitle), shadowOf(notice).getMessage());
        // Nothing goes to the renderer until the notice is answered.
        assertNull(dmc.lastCommand);
        ((CheckBox) notice.findViewById(R.id.skip)).setChecked(true);
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("/sdcard/Movies/clip.mp4", dmc.lastCommand.getData().getString("key_mediainfo_path"));
        assertEquals("204", next(heard));

        createPlayer("content://media/external/video/media/4");
        // No new notice for the second video. The first player is released (207) before the second
        // is prepared (204).
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("/sdcard/Movies/trailer.mp4", dmc.lastCommand.getData().getString("key_mediainfo_path"));
        assertEquals("207", next(heard));
        assertEquals("204", next(heard));
    }

    @Test
    public void onlyADmrTargetGetsAPlayer() {
        MultitaskService session = new MultitaskService();
        session.initialize(app, null, new Amd(), null, null, null); // type 2, AMD_SINK
        assertNull(session.createRemotePlayer());
        session.release();
        session.initialize(app, null, new Dmr(), null, null, null);
        assertNotNull(session.createRemotePlayer());
    }

    @Test
    public void aPlayerConnectedAgainWithTheSameMediaOrWithNoneKeepsWorking() {
        MultitaskService session = new MultitaskService();
        session.initialize(app, null, new Dmr(), null, null, null);
        session.showImage("content://media/external/images/media/3", "/sdcard/Pictures/photo.jpg");
        MultitaskRemotePlayer player = session.getRemotePlayer();
        // Reconnecting with the player's own media keeps its path. The title is the file name
        // without extension.
        player.connect(player.getDisplay(), player.getMedia());
        assertEquals("/sdcard/Pictures/photo.jpg photo", player.getMediaPath() + " " + player.getMediaTitle());
        // Null media clears the path without failing.
        player.connect(player.getDisplay(), null);
        assertNull(player.getMediaPath());
    }

    @Test
    public void anInternetItemWithNoMimeTypeIsReportedAsUnsupported() {
        MultitaskService session = new MultitaskService();
        session.initialize(app, null, new Dmr(), null, null, new PlayToAnalyticsTracker(app));
        // No mime type and a URL with no extension. On connect the listener hears "201 801".
        session.playMedia("http://media.example/clip", null, "Clip", 640, 480);
        MultitaskRemotePlayer player = session.getRemotePlayer();
        player.setCallbackFromBundle(bundle(KEY_BINDER, listener));
        player.connect(player.getDisplay(), player.getMedia());
        assertEquals("201 801", next(heard));
    }

    @Test
    public void aPlayerWithNoMediaPathOrReleasedGivesDefaultNames() {
        MultitaskService session = new MultitaskService();
        session.initialize(app, null, new Dmr(), null, null, null);
        // A null path gives the unknown-media title, and the START_ACTIVITY broadcast then opens
        // nothing.
        session.showImage("content://media/external/images/media/3", null);
        MultitaskRemotePlayer player = session.getRemotePlayer();
        assertEquals(app.getString(R.string.play_to_notification_unknown_media_title), player.getMediaTitle());
        app.sendBroadcast(new Intent("intent.action.com.asus.playto.START_ACTIVITY"));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        player.release();
        // After release the title is empty and the display name null.
        assertEquals("", player.getMediaTitle());
        assertNull(player.getDisplayName());
    }

    /** The media framework's retriever, counting its releases. */
    @Implements(MediaMetadataRetriever.class)
    public static class CountingRetriever extends ShadowMediaMetadataRetriever {
        static int released;

        /**
         * Replaces the retriever's release, so only the count is kept.
         */
        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    @Config(shadows = CountingRetriever.class)
    public void readingMetadataReleasesTheRetrieverWhetherOrNotItCanRead() {
        // The counter is static, so it starts from 0 in this test.
        CountingRetriever.released = 0;
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
        assertNotNull(MultitaskService.retrieveMetadata(SONG, "/sdcard/Music/song.mp3"));
        assertNull(MultitaskService.retrieveMetadata(SONG, "/sdcard/bad.mp3"));
        // The readable and the failing path each release the retriever once.
        assertEquals(2, CountingRetriever.released);
    }

    @Test
    public void invokeAnswersOnlyTheCurrentPlayerAndReportsMediaItCannotRead() throws RemoteException {
        IBinder first = createPlayer("content://media/external/images/media/3"); // the framework can't read it
        assertEquals("201 801", next(heard));
        // A second player releases the first (207). The first binder then answers nothing.
        IBinder second = call(multitask, MULTITASK, 10, null).getBinder(KEY_BINDER);
        assertEquals("207", next(heard));
        assertNull(invoke(first, 107, null));
        assertFalse(invoke(second, 107, null).getBoolean(KEY_BOOLEAN));
        // No current player holds this URI, so command 11 gives no bundle.
        assertNull(call(multitask, MULTITASK, 11, bundle(KEY_STRING, SONG)));

        invoke(second, 103, null);
        // Once released, even the current binder answers with no bundle.
        assertNull(invoke(second, 107, null));
    }
}
