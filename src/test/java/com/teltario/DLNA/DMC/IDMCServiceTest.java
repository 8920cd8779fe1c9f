/*
 * Checks that DlnaController forwards each playback call to an IDMCService and converts units on
 * the way, with positions in milliseconds on the controller side and whole seconds on the service
 * side. A stub records the calls in order and returns fixed values. The controller reaches the
 * stub through the proxy that asInterface builds over the binder from remote.
 */
package com.teltario.DLNA.DMC;

import static com.teltario.playto.export.PlayToServiceBinderTest.remote;
import static org.junit.Assert.assertEquals;

import com.teltario.playto.dlna.DlnaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DlnaController drives the DLNA service's AIDL binder as it arrives from another process.
 */
@RunWith(RobolectricTestRunner.class)
public class IDMCServiceTest {

    @Test
    public void controllerCallsReachTheServiceInSeconds() {
        List<String> calls = new ArrayList<>();
        IDMCService.Stub service = new IDMCService.Stub() {
            public void start() { calls.add("start"); }
            public void pause() { calls.add("pause"); }
            public void stop() { calls.add("stop"); }
            public void seekTo(int seconds) { calls.add("seekTo " + seconds); }
            public boolean isPlaying() { return true; }
            public int getCurrentPosition() { return 42; }
            public int getDuration() { return 125; }
        };
        DlnaController controller = new DlnaController(RuntimeEnvironment.getApplication(), null);
        controller.setBinder(null, IDMCService.Stub.asInterface(remote(service)));

        controller.start();
        // 30500 ms goes out as 30 seconds, so the half second is dropped, not rounded up.
        controller.seekTo(30500);
        controller.pause();
        controller.stop();
        assertEquals(Arrays.asList("start", "seekTo 30", "pause", "stop"), calls);
        assertEquals(true, controller.isPlaying());
        // The stub's 42 seconds come back as 42000 milliseconds.
        assertEquals(42000, controller.getCurrentPosition());
        assertEquals(125, controller.getDuration());
        controller.release();
    }
}
