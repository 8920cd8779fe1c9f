package com.teltario.playto.multitask;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Shared waits for the tests of the older multitask service, whose work runs on background loopers. */
final class TestHost {
    private TestHost() {
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Whether the app has logged this message under this tag. */
    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> message.equals(item.msg));
    }

    /**
     * Runs the main looper, moving the clock on 20 ms a round for the delayed messages of every
     * looper, until the condition holds, or fails after 20 s.
     */
    static void waitFor(Condition condition) throws Exception {
        // The deadline is wall time, so background loopers get up to 20 s of real time. The sleep
        // lets their threads run between rounds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idleFor moves the clock on, so delayed messages come due. A plain idle would leave
            // them pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The check comes before the deadline test, so a condition met in the last round still
            // passes.
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 20 s");
            }
            Thread.sleep(20);
        }
    }
}
