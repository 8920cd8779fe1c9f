package com.teltario.playto.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.DLNA.DMC.DMCService;
import com.teltario.DLNA.DMC.DlnaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The older multitask service's DLNA client, bound to the DLNA service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TestPlayToServiceTest {

    /** Runs the main looper until the condition holds; replies come on the client's own thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // A real-time deadline, since replies come on the client's thread.
        long end = System.currentTimeMillis() + 5000;
        // Checks the condition before idling, so a condition that already holds returns without
        // touching the looper.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aHeldRendererListOutlivesTheNextOneAndAnEmptyPageAsksForNoMore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DMCService service = DlnaHost.install(app, DlnaHost.parseRenderers(DlnaHost.DEFAULT_RENDERERS));
        CountDownLatch connected = new CountDownLatch(1);
        // The client counts down the latch on connection; nothing is sent before that.
        TestPlayToService client = new TestPlayToService(app, connected::countDown);
        await(() -> connected.getCount() == 0);
        client.refreshAllDevices();
        // The name list stays null until the first list reply arrives.
        await(() -> client.getDMRNameList() != null);
        List<String> names = client.getDMRNameList();
        DlnaHost.addRenderer("Bedroom TV", "uuid-3");
        // The added renderer gives a new list of three while the held one must stay at two.
        await(() -> client.getDMRNameList().size() == 3);
        assertEquals(Arrays.asList("Living Room TV", "Kitchen Speaker"), names);

        // A page without results though more matches are announced; the list reply after it shows
        // that it was handled.
        Messenger replyTo = service.lastCommand.replyTo;
        Message page = Message.obtain(null, 204);
        page.getData().putInt("key_content_start_index", 0);
        page.getData().putInt("key_content_result_count", 0);
        // Zero results at index 0 while five total matches are announced.
        page.getData().putInt("key_content_total_matches", 5);
        replyTo.send(page);
        // A list reply with one name and uuid, which the client must take in after the page.
        Message list = Message.obtain(null, 601);
        Bundle one = list.getData();
        one.putStringArrayList("key_dmr_friendlyname_list", new ArrayList<>(Arrays.asList("TV")));
        one.putStringArrayList("key_dmr_uuid_list", new ArrayList<>(Arrays.asList("uuid-tv")));
        replyTo.send(list);
        await(() -> client.getDMRNameList().size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The last command the service received must still have what 51, so no request followed
        // the empty page.
        assertEquals(51, service.lastCommand.what);
        client.release();
    }
}
